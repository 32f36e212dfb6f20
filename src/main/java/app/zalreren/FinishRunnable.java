/*
 * Ends the incoming-call screen in one of two ways chosen by mode. Mode 0 starts MainActivity with
 * an auto-start-call extra and the stored launch token, then finishes. Any other mode stops
 * ringing and finishes only if the activity is not already finishing or destroyed.
 */
package app.zalreren;

import android.content.Intent;

import com.telteto.app.MainActivity;
import com.telteto.app.study.IncomingCallActivity;

public final class FinishRunnable implements Runnable {
    public final int mode;
    public final IncomingCallActivity activity;

    public FinishRunnable(IncomingCallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                IncomingCallActivity activity = this.activity;
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of its task
                // instead of stacking a new one.
                activity.startActivity(new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("auto_start_call", true).putExtra("telteto_launch_token", new LaunchTokenStore(activity).getToken()));
                activity.finish();
                return;
            default:
                IncomingCallActivity activity2 = this.activity;
                activity2.stopRinging();
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    activity2.finish();
                    return;
                }
                return;
        }
    }
}
