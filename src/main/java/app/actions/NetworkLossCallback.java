/*
 * Forwards a lost network from this ConnectivityManager callback to the activity's UI thread, as a
 * TaskDispatcher of kind 9 carrying the callback and the network.
 */
package app.actions;

import android.net.ConnectivityManager;
import android.net.Network;

import com.telteto.app.MainActivity;

import app.moderation.TaskDispatcher;

public final class NetworkLossCallback extends ConnectivityManager.NetworkCallback
{
    public final MainActivity activity;
    
    public NetworkLossCallback(final MainActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onLost(final Network network) {
        this.activity.runOnUiThread(new TaskDispatcher(9, this, network));
    }
}
