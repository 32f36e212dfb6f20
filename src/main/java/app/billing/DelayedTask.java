/*
 * One Runnable whose kind picks an action on the owning BillingManager. Kinds 0 and 1 resubmit the
 * token to the owner's executor as kind 2 (consume) or kind 3 (acknowledge). Kind 4 stores the
 * message as the profile id, and any other kind shows the message as a toast.
 */
package app.billing;

import android.widget.Toast;

import app.core.TaskHolder;

import com.telteto.app.MainActivity;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final BillingManager owner;
    public final String message;

    public DelayedTask(BillingManager owner, String message, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.message = message;
    }

    @Override public final void run() {
        switch (kind) {
            case 0 -> {
                BillingManager owner = this.owner;
                String token = message;
                // Checked at run time because the task may have been posted with a delay; an
                // executor that has been shut down would reject the submission.
                if (owner.closed || owner.executor.isShutdown()) return;
                owner.executor.execute(new DelayedTask(owner, token, 2));
            }
            case 1 -> {
                BillingManager owner = this.owner;
                String token = message;
                if (owner.closed || owner.executor.isShutdown()) return;
                owner.executor.execute(new DelayedTask(owner, token, 3));
            }
            case 2 -> owner.consume(message, false);
            case 3 -> owner.acknowledge(message, false);
            case 4 -> owner.obfuscatedProfileId = message;
            default -> {
                BillingManager owner = this.owner;
                String message = this.message;
                if (owner.closed) return;
                TaskHolder handler = owner.callbackHandler;
                if (handler == null) return;
                MainActivity activity = (MainActivity) handler.target;
                // Skips the toast for a finishing or destroyed activity, or when
                // MainActivity.shouldSuppressToast filters the message; a duration of 0 is Toast's
                // short length.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (MainActivity.shouldSuppressToast(message)) return;
                Toast.makeText(activity, message, 0).show();
            }
        }
    }
}
