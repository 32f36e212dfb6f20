/*
 * Click listener for dialog buttons that acts on one call record through the main activity,
 * choosing the action by an integer kind. Kind 0 dismisses the dialog and shows the record; every
 * other kind passes the record and the dialog to confirmItem. The dialog is held in a one-element
 * array and read only at click time, so whatever is in slot 0 when the button is tapped is used.
 */
package app.actions;

import android.app.Dialog;
import android.view.View;

import com.telteto.app.MainActivity;

import java.util.List;

import app.calls.CallRecord;

public final class DialogButtonListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final CallRecord item;
    public final Dialog[] dialogs;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity target = this.activity;
                CallRecord record = this.item;
                Dialog[] openDialogs = this.dialogs;
                Dialog dialog = openDialogs[0];
                // The slot may still be empty, so dismissal is skipped on null, and the record is
                // shown either way.
                if (dialog != null) {
                    dialog.dismiss();
                }
                target.showCallRecord(record);
                return;
            }
            case 1: {
                MainActivity target = this.activity;
                CallRecord record = this.item;
                Dialog[] openDialogs = this.dialogs;
                target.confirmItem(record, openDialogs[0]);
                return;
            }
            // Kinds other than 0 and 1 behave exactly like kind 1 and do not dismiss the dialog
            // here.
            default: {
                MainActivity target = this.activity;
                CallRecord record = this.item;
                Dialog[] openDialogs = this.dialogs;
                target.confirmItem(record, openDialogs[0]);
                return;
            }
        }
    }

    public DialogButtonListener(MainActivity activity, CallRecord item, Dialog[] dialogs, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.dialogs = dialogs;
    }

    /**
     * Fixes kind 0, the dismiss-and-show action; its parameter order differs from the
     * four-argument constructor.
     */
    public DialogButtonListener(MainActivity activity, Dialog[] dialogs, CallRecord item) {
        this.kind = 0;
        this.activity = activity;
        this.dialogs = dialogs;
        this.item = item;
    }
}
