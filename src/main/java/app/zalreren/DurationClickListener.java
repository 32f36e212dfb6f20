/*
 * Forwards a click on the incoming-call screen to snoozeAndFinish with the stored number, passing
 * 10 when mode is 0 and 60 for every other mode. The number is fixed at construction, so each
 * button needs its own instance.
 */
package app.zalreren;

import android.view.View;

import com.telteto.app.study.IncomingCallActivity;

public final class DurationClickListener implements View.OnClickListener {
    public final int mode;
    public final IncomingCallActivity activity;
    public final String number;

    public DurationClickListener(IncomingCallActivity activity, String number, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.number = number;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                IncomingCallActivity activity = this.activity;
                String number = this.number;
                activity.snoozeAndFinish(10, number);
                return;
            default:
                IncomingCallActivity activity2 = this.activity;
                String number2 = this.number;
                activity2.snoozeAndFinish(60, number2);
                return;
        }
    }
}
