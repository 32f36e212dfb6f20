/*
 * Runs a task and then carries out one of two follow-ups, chosen by kind. Kind 0 asks the user to
 * confirm account deletion in a dialog, with the title and message picked for the given language.
 * Any other kind re-applies the given language to the activity. In both cases the task runs first,
 * before anything else.
 */
package app.actions;

import app.call.TaskRunnable;
import app.callflow.dialog.AppUtil;
import app.callflow.state.Languages;
import app.callflow.text.UiUtil;

import com.telteto.app.MainActivity;

public final class ConfirmActionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final TaskRunnable task;
    public final String language;

    public ConfirmActionRunnable(MainActivity mainActivity, TaskRunnable taskRunnable, String str, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.task = taskRunnable;
        this.language = str;
    }

    @Override
    public final void run() {
        // Only 0 is special; every other value, negative ones included, takes the default branch.
        switch (this.kind) {
            case 0: {
                // The task runs even if the activity is closing. Only the dialog is skipped.
                this.task.run();
                MainActivity activity = this.activity;
                // A dialog cannot be shown on an activity that is finishing or destroyed, or while
                // shuttingDown is set, so in those states the task runs and nothing more happens.
                if (!activity.isFinishing() && !activity.isDestroyed() && !activity.shuttingDown.get()) {
                    String lang = Languages.normalizeLanguage(this.language);
                    // The normalized value "ja" selects the last string and "ko" the middle one.
                    // Any other value, including an unknown language, falls through to the English
                    // title.
                    String title = !lang.equals("ja")
                            ? !lang.equals("ko") ? "Delete your account?"
                            : "\uc815\ub9d0 \uacc4\uc815\uc744 \uc0ad\uc81c\ud560\uae4c\uc694?"
                            : "\u672c\u5f53\u306b\u30a2\u30ab\u30a6\u30f3\u30c8\u3092\u524a\u9664\u3057\u307e\u3059\u304b\uff1f";
                    // Normalizing the same field again gives the same result, so the message
                    // always matches the language of the title.
                    String lang2 = Languages.normalizeLanguage(this.language);
                    // Confirming runs MainActivityTask kind 17. Both button labels come from the
                    // same language value.
                    AppUtil.showConfirmDialog(activity, title,
                            !lang2.equals("ja")
                            ? !lang2.equals("ko")
                            ? "Your account, call passes, and local study cards/memories will be permanently deleted. Active store subscriptions must be canceled separately in Google Play."
                            : "\uacc4\uc815 \uc815\ubcf4, \ubcf4\uc720 \uc911\uc778 \ud328\uc2a4/\ubb34\ub8cc \uae30\ub85d, \uae30\uae30 \ub0b4 \ud559\uc2b5 \uae30\uc5b5\uacfc \ubcf5\uc2b5 \uce74\ub4dc\uac00 \ubaa8\ub450 \uc601\uad6c \uc0ad\uc81c\ub429\ub2c8\ub2e4. \uc720\ub8cc \uad6c\ub3c5\uc774 \uc788\ub2e4\uba74 Google Play\uc5d0\uc11c \ubcc4\ub3c4 \ud574\uc9c0\ud574\uc57c \ud569\ub2c8\ub2e4."
                            : "\u30a2\u30ab\u30a6\u30f3\u30c8\u60c5\u5831\u3001\u5229\u7528\u6a29\u8a18\u9332\u3001\u7aef\u672b\u5185\u306e\u8a18\u61b6\u30fb\u5fa9\u7fd2\u30ab\u30fc\u30c9\u304c\u3059\u3079\u3066\u524a\u9664\u3055\u308c\u307e\u3059\u3002\u5b9a\u671f\u8cfc\u8aad\u306fGoogle Play\u304b\u3089\u5225\u9014\u89e3\u7d04\u304c\u5fc5\u8981\u3067\u3059\u3002",
                            UiUtil.confirmLabel(this.language), true, UiUtil.cancelLabel(this.language), new MainActivityTask(activity, 17));
                }
                return;
            }
            default:
                this.task.run();
                // This branch has no liveness check, unlike kind 0.
                this.activity.applyLanguage(this.language, false, null);
                return;
        }
    }
}
