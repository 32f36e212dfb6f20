/*
 * On a playback error, releases the captured player through the owner and then runs the callback
 * if one was given.
 */
package app.callflow.service;

import android.media.MediaPlayer;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final com.google.android.gms.internal.play_billing.n_2 owner;
    public final MediaPlayer player;
    public final Runnable callback;

    public ErrorListener(com.google.android.gms.internal.play_billing.n_2 owner, MediaPlayer player, Runnable callback) {
        this.owner = owner;
        this.player = player;
        this.callback = callback;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        owner.release(player);
        Runnable callback = this.callback;
        if (callback != null) {
            callback.run();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
