// Stand-in for the datatransport step that app.voice.ImageTask's upload kind queues when offline: when the
// dispatcher runs it, the event is sent again with the same attempt number.
package scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;

import transport.TransportEvent;

public final class RetryTask implements Runnable {
    public final Uploader task;
    public final TransportEvent event;
    public final int attempt;

    public RetryTask(Uploader task, TransportEvent event, int attempt) {
        this.task = task;
        this.event = event;
        this.attempt = attempt;
    }

    @Override public void run() {
        task.dispatch(event, attempt);
    }
}
