/*
 * Finishes the incoming-call screen when the time picker it is attached to is cancelled, so
 * backing out of the picker ends the screen.
 */
package app.zalreren;

import android.content.DialogInterface;

import com.telteto.app.study.IncomingCallActivity;

public final class CancelFinishListener implements DialogInterface.OnCancelListener {
    public final IncomingCallActivity activity;

    public CancelFinishListener(IncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
