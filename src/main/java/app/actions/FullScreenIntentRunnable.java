/*
 * Closes the full-screen notification permission prompt and then either sends the user to the
 * system setting for it or carries on without it. The dialog sits in a one-slot array that is read
 * when run() executes, so a dialog stored there after construction is still dismissed. Every path
 * ends by opening the settings screen or by calling continueAfterFullScreenPrompt.
 */
package app.actions;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.telteto.app.MainActivity;

public final class FullScreenIntentRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Dialog[] permissionDialog;

    public FullScreenIntentRunnable(MainActivity mainActivity, Dialog[] dialogArr, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.permissionDialog = dialogArr;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The slot may still be null if no dialog was stored, so the dismissal is skipped.
                if (this.permissionDialog[0] != null) {
                    this.permissionDialog[0].dismiss();
                }
                try {
                    // Targets this app's own entry through a package URI. If no activity handles
                    // it, startActivity throws ActivityNotFoundException, which is a
                    // RuntimeException.
                    this.activity.startActivity(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.fromParts("package", this.activity.getPackageName(), null)));
                } catch (RuntimeException e) {
                    // On failure the flow continues as if the prompt had been declined, so it does
                    // not stall.
                    this.activity.continueAfterFullScreenPrompt();
                }
                return;
            default:
                if (this.permissionDialog[0] != null) {
                    this.permissionDialog[0].dismiss();
                }
                this.activity.continueAfterFullScreenPrompt();
                return;
        }
    }
}
