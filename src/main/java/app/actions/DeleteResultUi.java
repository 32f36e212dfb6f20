/*
 * Turns a finished deletion into screen changes and a toast; CallDeleter posts the call case here
 * through runOnUiThread. The payload field holds a StatusMessage in mode 0 and the dialog to close
 * in any other mode. Each branch casts it to that type, so a payload of the wrong type fails with
 * ClassCastException. Neither branch touches the screen once the activity is finishing or
 * destroyed.
 */
package app.actions;

import android.app.Dialog;
import android.widget.Toast;

import com.telteto.app.MainActivity;

import app.callflow.config.ReminderSettings;
import app.callflow.dialog.AppUtil;
import app.callflow.state.Languages;
import app.callflow.text.StatusMessage;
import app.zalreren.CallConfigLoader;

/**
 * Shows the outcome of a deletion on the UI thread: mode 0 for the account, any other mode for a call.
 */
public final class DeleteResultUi implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * True when the deletion went through. It picks between the error toast and the success path
     * in both branches.
     */
    public final boolean success;
    public final Object payload;

    public DeleteResultUi(MainActivity activity, boolean success, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.success = success;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                boolean deleted = success;
                StatusMessage result = (StatusMessage) payload;
                // Cleared before the lifecycle check, so the flag is reset even when the activity
                // is going away and nothing is shown.
                activity.accountCheckRunning.set(false);
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (!deleted) {
                        // On failure the StatusMessage text is shown as given, and none of the
                        // account state is reset.
                        Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
                    } else {
                        CallConfigLoader loader = activity.configLoader;
                        ReminderSettings settings;
                        // Without a config loader, the settings fall back to defaults.
                        if (loader != null) {
                            settings = loader.load();
                        } else {
                            settings = ReminderSettings.defaults();
                        }
                        activity.reminderSettings = settings;
                        // The default language pair is recomputed from the freshly loaded settings
                        // before the main view refreshes.
                        activity.defaultLanguagePair = AppUtil.resolveLanguagePair(activity, settings);
                        activity.refreshMainView();
                        // Account-bound fields are dropped after the refresh. The cache is cleared
                        // while holding its monitor, so code synchronizing on the same object sees
                        // it either full or empty.
                        activity.accountProfile = null;
                        activity.scenario = null;
                        activity.accountStatus = null;
                        synchronized (activity.accountCache) {
                            activity.accountCache.clear();
                        }
                        String language = Languages.normalizeLanguage(activity.getUiLanguage());
                        // The nested conditional picks Japanese for ja, Korean for ko, and English
                        // for every other language, zh included.
                        Toast.makeText(activity,
                                !language.equals("ja")
                                ? !language.equals("ko") ? "Account and data deleted."
                                : "\uacc4\uc815\uacfc \ub370\uc774\ud130\uac00 \uc0ad\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."
                                : "\u30a2\u30ab\u30a6\u30f3\u30c8\u3068\u30c7\u30fc\u30bf\u3092\u524a\u9664\u3057\u307e\u3057\u305f\u3002",
                                Toast.LENGTH_SHORT).show();
                        // The login screen is shown last, after the toast is queued.
                        activity.showLoginScreen();
                    }
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                boolean deleted = success;
                // In this branch the payload must be a Dialog or null.
                Dialog dialog = (Dialog) payload;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // A failed deletion leaves the dialog open and only shows a toast.
                    if (!deleted) {
                        String message;
                        // Uses the same language table as CallDeleter's default text: ja, ko and
                        // zh have their own wording, and everything else is English.
                        switch (Languages.normalizeLanguage(activity.getUiLanguage())) {
                            case "ja":
                                message = "\u901a\u8a71\u5c65\u6b74\u3092\u524a\u9664\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002";
                                break;
                            case "ko":
                                message = "\ud1b5\ud654 \uae30\ub85d\uc744 \uc0ad\uc81c\ud558\uc9c0 \ubabb\ud588\uc5b4\uc694.";
                                break;
                            case "zh":
                                message = "\u672a\u80fd\u5220\u9664\u901a\u8bdd\u8bb0\u5f55\u3002";
                                break;
                            default:
                                message = "Could not delete call.";
                                break;
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } else {
                        // Dismissed only while still showing, since it may already have been
                        // closed.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The open history list is reloaded.
                        activity.refreshLists();
                        String message;
                        // The success text is chosen the same way, by UI language, with English
                        // for any language without its own case.
                        switch (Languages.normalizeLanguage(activity.getUiLanguage())) {
                            case "ja":
                                message = "\u901a\u8a71\u5c65\u6b74\u3092\u524a\u9664\u3057\u307e\u3057\u305f\u3002";
                                break;
                            case "ko":
                                message = "\ud1b5\ud654 \uae30\ub85d\uc744 \uc0ad\uc81c\ud588\uc5b4\uc694.";
                                break;
                            case "zh":
                                message = "\u5df2\u5220\u9664\u901a\u8bdd\u8bb0\u5f55\u3002";
                                break;
                            default:
                                message = "Call deleted.";
                                break;
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
        }
    }
}
