/*
 * Runs an optional action against an activity in two hops. A task built with mode 0, 1, 4 or 5
 * reposts a copy of itself through runOnUiThread with mode 3, 2, 7 or 6, and that copy does the
 * work. Modes 2 and 6 show a short toast and then run the action. Modes 3 and 7, and any other
 * mode without its own case, only run the action. Every working mode first checks that the
 * activity is neither finishing nor destroyed, because it may have closed between posting and
 * running.
 */
package app.actions;

import android.widget.Toast;

import com.telteto.app.MainActivity;

import app.callflow.text.UiUtil;

public final class DelayedUiTask implements Runnable
{
    /**
     * Selects the branch in run; only the values 0 to 6 have their own cases.
     */
    public final int mode;
    public final MainActivity activity;
    public final Runnable action;
    
    public DelayedUiTask(final MainActivity activity, final Runnable action, final int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.action = action;
    }
    
    @Override
    public final void run() {
        final int mode = this.mode;
        final Runnable action = this.action;
        final MainActivity activity = this.activity;
        switch (mode) {
            default: {
                // Mode 7, and any other value without a case, lands here, so it behaves exactly
                // like mode 3.
                if (!activity.isFinishing() && !activity.isDestroyed() && action != null) {
                    action.run();
                    break;
                }
                break;
            }
            case 6: {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The toast shows even when there is no action.
                    Toast.makeText(activity, UiUtil.toastText(activity.getUiLanguage()), Toast.LENGTH_SHORT).show();
                    if (action != null) {
                        action.run();
                        break;
                    }
                    break;
                }
                break;
            }
            case 5: {
                // Reposting makes the toast and the action run on the main thread even when this
                // task was started from another thread.
                activity.runOnUiThread(new DelayedUiTask(activity, action, 6));
                break;
            }
            case 3: {
                if (!activity.isFinishing() && !activity.isDestroyed() && action != null) {
                    action.run();
                    break;
                }
                break;
            }
            case 4: {
                activity.runOnUiThread(new DelayedUiTask(activity, action, 7));
                break;
            }
            case 1: {
                activity.runOnUiThread(new DelayedUiTask(activity, action, 2));
                break;
            }
            case 2: {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, UiUtil.toastText(activity.getUiLanguage()), Toast.LENGTH_SHORT).show();
                    if (action != null) {
                        action.run();
                        break;
                    }
                    break;
                }
                break;
            }
            case 0: {
                activity.runOnUiThread(new DelayedUiTask(activity, action, 3));
                break;
            }
        }
    }
}
