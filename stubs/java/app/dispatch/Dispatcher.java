// Stand-in for datatransport's SafeLoggingExecutor (renamed app.dispatch.Dispatcher): runs each task on the
// wrapped executor and logs, instead of throwing, an exception the task raises.
package app.dispatch;

import android.util.Log;

import app.executor.ExecutorHandle;

import java.util.concurrent.Executor;

public final class Dispatcher implements ExecutorHandle {
    private final Executor delegate;

    public Dispatcher(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.e("Executor", "Background execution failure.", e);
            }
        });
    }
}
