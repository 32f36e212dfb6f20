package app.callflow.state;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A handle with a kind. Kind 0 wraps the session's ScheduledThreadPoolExecutor, kind 1 a scheduled
 * timer (ScheduledFuture) that cancel stops, kind 3 the MainActivity a voice picker reports to.
 */
public final class ActionCallback {
    public final int kind;
    public final Object handle;

    public ActionCallback(int kind, Object handle) {
        this.kind = kind;
        this.handle = handle;
    }

    /**
     * Kind 1 cancels its timer without interrupting a run already under way; kind 0 stops the
     * executor and drops its queued timers. Other kinds hold nothing to cancel.
     */
    public final void cancel() {
        switch (kind) {
            case 0 -> ((ScheduledThreadPoolExecutor) handle).shutdownNow();
            case 1 -> ((ScheduledFuture) handle).cancel(false);
            default -> {
            }
        }
    }
}
