package app.call;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cancels an in-flight {@link HttpURLConnection} by disconnecting it on a daemon helper thread.
 */
public final class HttpCanceller {
    /** Set once cancelled. */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    /** The connection currently in flight, or null. */
    public volatile HttpURLConnection connection;

    /** Cancels the in-flight request. */
    public final void cancel() {
        // The flag is set before the disconnect, so it is already true when the in-flight request
        // fails.
        this.cancelled.set(true);
        HttpURLConnection current = this.connection;
        if (current != null) {
            // Disconnect runs on its own daemon thread, so the caller never blocks on it and the
            // thread never keeps the process alive.
            Thread closer = new Thread(new TaskRunnable(0, current), "orvia-http-cancel");
            closer.setDaemon(true);
            closer.start();
        }
    }
}
