package app.actions;

import com.telteto.app.MainActivity;

/**
 * Playback callback of a call recording handed to MainActivity.audioPlayer: kind 4 runs when the
 * recording starts playing and kind 5 when it ends, fails or is stopped. Both run onDone (the play
 * button relabel) while the activity is still open.
 */
public final class PlaybackCallback implements Runnable {
    public final MainActivity activity;
    public final Runnable onDone;
    public final int kind;

    public PlaybackCallback(MainActivity activity, Runnable onDone, int kind) {
        this.activity = activity;
        this.onDone = onDone;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        this.onDone.run();
    }
}
