/*
 * Runs one small action on an untyped payload, with the action chosen by an int kind. Each case
 * casts payload to the type it expects, so a mismatched pair throws ClassCastException when run()
 * is called. Kinds 0 to 5 each have their own case, and any other value falls to the default
 * billing-notification branch. HttpCanceller uses kind 0 on a daemon thread to disconnect a
 * connection.
 */
package app.call;

import android.app.Dialog;
import android.widget.LinearLayout;

import app.actions.MessageView;
import app.billing.BillingManager;
import app.callflow.signal.ConnectionContext;
import app.callflow.state.StateTask;
import app.core.TaskHolder;
import app.dispatch.Dispatcher;
import app.executor.ExecutorHandle;
import app.request.CallRequest;

import com.telteto.app.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one of several small tasks on {@code payload}, chosen by {@code kind}.
 */
public final class TaskRunnable implements Runnable {
    public TaskRunnable(int kind, Object payload) { this.kind = kind; this.payload = payload; }
    public final int kind;
    public final Object payload;

    @Override public final void run() {
        switch (kind) {
            case 0: {
                HttpURLConnection connection = (HttpURLConnection) payload;
                try {
                    // Failures of disconnect are swallowed, so the helper thread ends quietly
                    // whatever state the connection is in.
                    connection.disconnect();
                } catch (Exception ignored) {
                }
                break;
            }
            case 1: {
                Socket s = ((ConnectionContext) payload).socket;
                // A context with no socket yet is skipped. Errors on close are ignored.
                if (s != null) try { s.close(); } catch (IOException ignored) {}
                break;
            }
            case 2: {
                Dialog[] holder = (Dialog[]) payload;
                // The dialog is read from the first array slot when the task runs, not when it is
                // built. An empty slot does nothing.
                Dialog dialog = holder[0];
                if (dialog != null) dialog.dismiss();
                break;
            }
            case 3: {
                MessageView row = (MessageView) payload;
                // Rebinds the row to the message it already holds, which redraws it from its
                // current data.
                row.bind(row.message);
                break;
            }
            case 4: {
                LinearLayout root = (LinearLayout) payload;
                root.requestApplyInsets();
                break;
            }
            case 5: {
                CallRequest request = (CallRequest) payload;
                ExecutorHandle executor = (ExecutorHandle) request.executor;
                // The executor object must be both an ExecutorHandle and a Dispatcher. The request
                // goes in a StateTask of kind 8, which runs on that executor rather than on this
                // thread.
                StateTask task = new StateTask(8, request);
                ((Dispatcher) executor).execute(task);
                break;
            }
            default: {
                BillingManager manager = (BillingManager) payload;
                // A closed manager skips the listeners and the activity callback entirely.
                if (manager.closed) return;
                // A CopyOnWriteArrayList iterates over a snapshot, so listeners may add or remove
                // entries during this loop without an exception.
                for (Runnable listener : (CopyOnWriteArrayList<Runnable>) manager.listeners) listener.run();
                TaskHolder handler = manager.callbackHandler;
                if (handler != null) {
                    manager.settingsProvider.refresh();
                    MainActivity activity = (MainActivity) handler.target;
                    // The callback is skipped once the activity is finishing or destroyed.
                    if (!activity.isFinishing() && !activity.isDestroyed()) activity.onBillingUpdated();
                }
                break;
            }
        }
    }
}
