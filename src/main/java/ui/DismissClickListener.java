/*
 * Click listener that dismisses the dialog held in the first slot of a shared Dialog array. The
 * slot is read at click time, so the dialog can be stored after the listener is built. Every kind
 * value, including unknown ones, dismisses that dialog when present and does nothing when the slot
 * is null.
 */
package ui;

import android.app.Dialog;
import android.view.View;

import com.telteto.app.MainActivity;

import java.util.List;

public final class DismissClickListener implements View.OnClickListener {
    public final Dialog[] dialogs;
    public final int kind;

    public DismissClickListener(Dialog[] dialogArray, int kind) {
        this.dialogs = dialogArray;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Dialog dialog1 = this.dialogs[0];
                if (dialog1 != null) {
                    dialog1.dismiss();
                }
                break;
            case 2:
                Dialog dialog2 = this.dialogs[0];
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                break;
            case 1:
                Dialog dialog3 = this.dialogs[0];
                if (dialog3 == null) break;
                dialog3.dismiss();
                break;
            default:
                Dialog dialog = this.dialogs[0];
                if (dialog == null) break;
                dialog.dismiss();
                break;
        }
    }
}
