package app.actions;

import com.telteto.app.MainActivity;

/**
 * Reports a microphone failure of the call started in the given session epoch. Posted to the UI
 * thread by ResultConsumer; the session ignores it once a newer call has started.
 */
public final class CallErrorReport implements Runnable {
    public final MainActivity activity;
    public final long epoch;
    public final String message;

    public CallErrorReport(MainActivity activity, long epoch, String message) {
        this.activity = activity;
        this.epoch = epoch;
        this.message = message;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isDestroyed() || activity.callSession == null) {
            return;
        }
        activity.callSession.reportError(this.epoch, this.message);
    }
}
