package app.callflow.service;

import android.media.MediaPlayer;

/**
 * Runs only for the player owner.e still holds, under owner.d's lock; start() is then called after
 * that lock is released.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final com.google.android.gms.internal.play_billing.n_2 owner;
    public final MediaPlayer player;
    public final Runnable callback;

    public PreparedListener(com.google.android.gms.internal.play_billing.n_2 owner, MediaPlayer player, Runnable callback) {
        this.owner = owner;
        this.player = player;
        this.callback = callback;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        com.google.android.gms.internal.play_billing.n_2 owner = this.owner;
        MediaPlayer player = this.player;
        Runnable callback = this.callback;
        synchronized (owner.d) {
            // This player is no longer the current one; discard it.
            if ((MediaPlayer) owner.e != player) {
                try {
                    // Releases mp and returns without running the callback.
                    mp.release();
                } catch (RuntimeException e) {
                    // ignored
                }
                return;
            }
        }
        try {
            mp.start();
        } catch (RuntimeException e) {
            // On a failed start, owner.release runs before the callback, the same order the completion
            // and error listeners use.
            owner.release(player);
            if (callback != null) {
                callback.run();
            }
        }
    }
}
