/*
 * Clears a message's report entry in three hops. Mode 0 hands mode 1 to the activity's executor.
 * Mode 1 removes the message's key from the saved report state off the main thread and then posts
 * mode 2 to the UI thread. Mode 2, like any mode without its own case, rebinds the message view,
 * but only while the activity is not destroyed and the view still holds a message.
 */
package app.actions;

import com.telteto.app.MainActivity;

import app.callflow.state.Line;
import app.moderation.HistoryStore;
import app.moderation.ReportState;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public final class RecordingTask implements Runnable
{
    public final int mode;
    public final MainActivity activity;
    public final MessageView view;
    
    public RecordingTask(final MainActivity activity, final MessageView view, final int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }
    
    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                final MainActivity activity = this.activity;
                final MessageView view = this.view;
                if (!activity.isDestroyed()) {
                    final Line message = view.message;
                    if (message != null) {
                        view.bind(message);
                    }
                    break;
                }
                break;
            }
            case 1: {
                final HistoryStore store = activity.historyStore;
                final String key = HistoryStore.keyOf(view.threadKey, view.messageId);
                // An empty key skips the store, but the rebind is still posted.
                if (!key.isEmpty()) {
                    synchronized (HistoryStore.LOCK) {
                        final ReportState state = store.load();
                        final Set remaining = new LinkedHashSet<>(state.keys);
                        // The key set is copied so the loaded state stays unchanged, and the state
                        // is saved only when the key was really present.
                        if (remaining.remove(key)) {
                            store.save(new ReportState(remaining, state.items));
                        }
                    }
                }
                activity.runOnUiThread(new RecordingTask(activity, view, 2));
                break;
            }
            case 0: {
                final ExecutorService executor = activity.executor;
                // A shut-down executor gets nothing, and then no rebind follows either.
                if (!executor.isShutdown()) {
                    executor.execute(new RecordingTask(activity, view, 1));
                    break;
                }
                break;
            }
        }
    }
}
