/*
 * Ends a playback by passing the player captured at construction, not the mp argument, to the
 * owner's release, and then runs the optional callback.
 */
package app.callflow.service;

import android.media.MediaPlayer;

/**
 * Runs owner.release on the player first, then the callback; a null callback is skipped.
 */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final com.google.android.gms.internal.play_billing.n_2 owner;
    public final MediaPlayer player;
    public final Runnable callback;

    public CompletionListener(com.google.android.gms.internal.play_billing.n_2 owner, MediaPlayer player, Runnable callback) {
        this.owner = owner;
        this.player = player;
        this.callback = callback;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        owner.release(player);
        Runnable callback = this.callback;
        if (callback != null) {
            callback.run();
        }
    }
}
