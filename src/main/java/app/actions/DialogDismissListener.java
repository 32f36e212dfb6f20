/*
 * Clears the activity's current-dialog reference when that dialog is dismissed and, unless the
 * shared suppressed flag is set, notifies the activity.
 */
package app.actions;

import android.app.Dialog;
import android.content.DialogInterface;

import com.telteto.app.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;
    public final Dialog dialog;
    public final boolean[] suppressed;

    public DialogDismissListener(MainActivity mainActivity, Dialog dialog, boolean[] zArr) {
        this.activity = mainActivity;
        this.dialog = dialog;
        this.suppressed = zArr;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Only a dialog still recorded as current is cleared. A late dismissal of an older dialog
        // therefore leaves a newer one in place and sends no notification.
        if (this.activity.currentDialog == this.dialog) {
            this.activity.currentDialog = null;
            if (!this.suppressed[0]) {
                this.activity.onDialogDismissed();
            }
        }
    }
}
