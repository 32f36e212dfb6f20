/*
 * Applies reminder settings to the activity when run. Kind 1 completes a sign-out: it reloads
 * settings, refreshes the panels and the call view, and shows a localized signed-out toast. Kind 0
 * and any other kind only store the given settings, unless the activity is destroyed.
 */
package app.actions;

import android.widget.Toast;

import app.zalreren.CallConfigLoader;
import app.callflow.config.ReminderSettings;
import app.callflow.state.Languages;

import com.telteto.app.MainActivity;

import java.util.List;

public final class MainActionRunnable implements Runnable {

    public final int kind;
    public final MainActivity activity;
    /**
     * Settings captured at construction. Kind 1 uses them only when the activity has no config
     * loader.
     */
    public final ReminderSettings state;

    public MainActionRunnable(MainActivity activity, ReminderSettings reminderSettings, int i) {
        this.kind = i;
        this.activity = activity;
        this.state = reminderSettings;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                ReminderSettings reminderSettings = this.state;
                
                
                // Early return if the activity is being destroyed
                if (mainActivity.isDestroyed()) {
                    return;
                }

                // The stored settings replace the activity's copy. Kind 0 and the default branch
                // behave the same.
                mainActivity.reminderSettings = reminderSettings;
                return;
            case 1:
                ReminderSettings reminderSettings2 = this.state;
                
                // A finishing or destroyed activity skips the whole sign-out update, toast
                // included.
                if (!activity.isFinishing()) {
                    if (!activity.isDestroyed()) {
                        
                        CallConfigLoader callConfigLoader = activity.configLoader;
                        if (callConfigLoader != null) {
                            // When a loader exists, settings are reloaded from it, so the activity
                            // takes what is saved rather than the captured copy.
                            reminderSettings2 = callConfigLoader.load();
                        }
                        activity.reminderSettings = reminderSettings2;
                        
                        // The settings are assigned before refreshPanels and renderCall, so both
                        // read the new value.
                        activity.refreshPanels();
        
                        activity.renderCall(activity.callSession.state);
        
                        // Show the signed-out toast in the user's language
                        String norml_ = Languages.normalizeLanguage(activity.getUiLanguage());
        
                        String message;
                        // Japanese and Korean get their own message; every other language, Chinese
                        // included, gets English.
                        switch (norml_) {
                            case "ja":
                                message = "ログアウトしました。";
                                break;
                            case "ko":
                                message = "로그아웃되었습니다.";
                                break;
                            default:
                                message = "Signed out.";
                                break;
                        }
                        
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            default:
                
                
                // Early return if the activity is being destroyed
                if (activity.isDestroyed()) {
                    return;
                }
                
                activity.reminderSettings = state;
                return;
        }
    }
}
