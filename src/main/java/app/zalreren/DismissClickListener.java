/*
 * Handles the incoming-call screen's two dismiss actions, chosen by mode. Both set the activity's
 * ended flag first, so only the first click across either button does anything; that click stops
 * ringing and cancels notifications. Mode 0 rebuilds the schedule from freshly loaded settings and
 * finishes. Any other mode opens the main screen through FinishRunnable, first asking to dismiss
 * the keyguard when the device is locked.
 */
package app.zalreren;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;

import com.telteto.app.study.IncomingCallActivity;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final IncomingCallActivity activity;

    public DismissClickListener(IncomingCallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                IncomingCallActivity activity = this.activity;
                if (!activity.ended) {
                    activity.ended = true;
                    activity.stopRinging();
                    ZalreRenNotifier.cancelNotifications(activity);
                    Context applicationContext = activity.getApplicationContext();
                    // A new loader reads the stored settings, so the schedule is rebuilt from what
                    // is saved.
                    ZalreRenNotifier.refreshSchedule(applicationContext, new CallConfigLoader(applicationContext).load());
                    activity.finish();
                    return;
                }
                return;
            default:
                IncomingCallActivity activity2 = this.activity;
                if (!activity2.ended) {
                    activity2.ended = true;
                    activity2.stopRinging();
                    ZalreRenNotifier.cancelNotifications(activity2);
                    FinishRunnable finishRunnable = new FinishRunnable(activity2, 0);
                    KeyguardManager keyguardManager = activity2.getSystemService(KeyguardManager.class);
                    if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                        // KeyguardDismissHandler runs the runnable on success, cancellation and
                        // error alike, so the main screen opens whichever way the request ends.
                        keyguardManager.requestDismissKeyguard(activity2, new KeyguardDismissHandler(finishRunnable));
                        return;
                    } else {
                        finishRunnable.run();
                        return;
                    }
                }
                return;
        }
    }
}
