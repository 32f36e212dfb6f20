/*
 * Runs the given FinishRunnable whichever way a keyguard-dismiss request ends, whether success,
 * cancellation or error, so the caller proceeds even if the device stays locked.
 */
package app.zalreren;

import android.app.KeyguardManager;

public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {
    public final FinishRunnable runnable;

    public KeyguardDismissHandler(FinishRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onDismissCancelled() {
        this.runnable.run();
    }

    @Override
    public final void onDismissError() {
        this.runnable.run();
    }

    @Override
    public final void onDismissSucceeded() {
        this.runnable.run();
    }
}
