/*
 * Click handler for a provider choice: it closes the dialog in slot 0 of the shared array, then
 * reports "google" for index 0 and "apple" for any other index.
 */
package app.callflow.text;

import android.app.Dialog;
import android.view.View;

import app.schedule.ProviderSelectedListener;

public final class ProviderClickListener implements android.view.View.OnClickListener
{
    public final int providerIndex;
    /**
     * Read only at click time, so a dialog placed in slot 0 after construction is still dismissed;
     * the array needs at least one slot.
     */
    public final Dialog[] dialogs;
    public final ProviderSelectedListener listener;

    public ProviderClickListener(Dialog[] dialogs, ProviderSelectedListener listener, int providerIndex) {
        this.providerIndex = providerIndex;
        this.dialogs = dialogs;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        switch(providerIndex)
        {
            case 0:
                if (dialogs[0] != null) dialogs[0].dismiss();
                if (listener != null) listener.onProviderSelected("google");
                break;
            default:
                if (dialogs[0] != null) dialogs[0].dismiss();
                if (listener != null) listener.onProviderSelected("apple");
                break;
        }
    }
}
