/*
 * Adapts a Handler to Executor: each task is posted to the handler's looper, and the boolean that
 * post returns is ignored.
 */
package app.callflow.service;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }

}
