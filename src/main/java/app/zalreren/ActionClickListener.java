/*
 * Routes a click to one of five behaviours chosen by the mode fixed at construction, reading the
 * three untyped arguments as whatever that mode needs. Mode 0 serves the incoming-call screen: it
 * opens a time picker whose result goes to TimeSetListener and whose cancellation goes to
 * CancelFinishListener. The other modes serve MainActivity. They queue a record task, pick a time,
 * save the chosen learning language into the reminder settings and request permissions, or dismiss
 * a dialog before showing a list. Each case casts activity, first, second and third to the types
 * its caller passed, so a mode paired with the wrong arguments fails with a ClassCastException.
 */
package app.zalreren;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import app.calls.CallRecord;
import app.callflow.config.ReminderSettings;
import app.callflow.dialog.AppUtil;
import app.callflow.signal.TaskRunner;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.sync.SyncManager;
import com.google.android.gms.internal.play_billing.n_2;
import com.telteto.app.MainActivity;
import com.telteto.app.study.IncomingCallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 3 have their own cases and every other value falls to
     * the default.
     */
    public final int mode;
    public final Activity activity;
    /**
     * The meaning of first, second and third depends on mode; for mode 3, first is the learning
     * options, second the hour and minute pair, and third the native language.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ActionClickListener(Activity activity, Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                IncomingCallActivity activity = (IncomingCallActivity) this.activity;
                CallConfigLoader loader = (CallConfigLoader) this.first;
                ReminderSettings settings = (ReminderSettings) this.second;
                String label = (String) this.third;
                activity.stopRinging();
                // Removing the pending timeout task keeps it from firing while the picker is open.
                activity.mainHandler.removeCallbacks(activity.timeoutTask);
                // The picker starts at the stored reminder hour and minute in 24-hour view, and
                // the chosen time goes to TimeSetListener mode 0.
                TimePickerDialog dialog = new TimePickerDialog(activity, new TimeSetListener(activity, loader, label, 0), settings.hour, settings.minute, true);
                // Backing out of the picker finishes the incoming-call screen.
                dialog.setOnCancelListener(new CancelFinishListener(activity));
                dialog.show();
                return;
            case 1:
                MainActivity activity2 = (MainActivity) this.activity;
                CallRecord record = (CallRecord) this.first;
                Button button = (Button) this.second;
                Dialog[] dialogs = (Dialog[]) this.third;
                ExecutorService executor = activity2.executor;
                n_2 player = activity2.audioPlayer;
                // Playback is stopped only when the player exists and is playing this record's id.
                if (player != null && player.isPlaying(record.id)) {
                    activity2.audioPlayer.stop();
                }
                // Once the executor is shut down the click does nothing; otherwise the button is
                // disabled before TaskRunner mode 5 is queued, and this listener never re-enables
                // it.
                if (!executor.isShutdown()) {
                    button.setEnabled(false);
                    executor.execute(new TaskRunner(activity2, record, button, dialogs, 5));
                    return;
                }
                return;
            case 2:
                MainActivity activity3 = (MainActivity) this.activity;
                int[] time = (int[]) this.first;
                Button button2 = (Button) this.second;
                String label2 = (String) this.third;
                new TimePickerDialog(activity3, new app.actions.TimeSetListener(activity3, time, button2, label2), time[0], time[1], true).show();
                return;
            case 3:
                MainActivity activity4 = (MainActivity) this.activity;
                String[] options = (String[]) this.first;
                String nativeLanguage = (String) this.third;
                int[] time2 = (int[]) this.second;
                // Only the first option is taken as the chosen learning language.
                String selectedLearning = options[0];
                AppUtil.saveLearningLanguage(activity4, selectedLearning);
                activity4.languagePair = Languages.resolvePair(nativeLanguage, selectedLearning);
                activity4.preferences.edit().putString("learning_language", selectedLearning).apply();
                CallConfigLoader config = activity4.configLoader;
                int h = time2[0];
                int min = time2[1];
                config.getClass();
                ReminderSettings updatedSettings;
                // Load, rebuild and save happen under the loader's shared lock, so another writer
                // using that lock cannot save between the read and the write.
                synchronized (CallConfigLoader.LOCK) {
                    ReminderSettings s = config.load();
                    // The rebuilt settings carry true, the new language, hour and minute, and copy
                    // every other field from the loaded settings.
                    updatedSettings = new ReminderSettings(true, selectedLearning, h, min, s.second, s.startMillis, s.endMillis, s.snoozeMillis, s.repeatMillis, s.retryCount, s.days, s.windowMillis, s.items, s.active, s.extras);
                    config.save(updatedSettings);
                }
                activity4.reminderSettings = updatedSettings;
                ZalreRenNotifier.refreshSchedule(activity4, updatedSettings);
                SyncManager sync = activity4.syncManager;
                if (sync != null) {
                    sync.markDirty();
                }
                ArrayList missingPermissions = new ArrayList();
                if (activity4.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add("android.permission.RECORD_AUDIO");
                }
                // POST_NOTIFICATIONS is only a runtime permission from API 33, so older devices
                // check just RECORD_AUDIO; on API 34 with both denied, the request holds two
                // entries.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity4.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add("android.permission.POST_NOTIFICATIONS");
                }
                // continueSetup runs here only when nothing is missing; otherwise the missing
                // permissions are requested under request code 1002 instead.
                if (!missingPermissions.isEmpty()) {
                    activity4.requestPermissions((String[])((ArrayList<String>) missingPermissions).toArray(new String[0]), 1002);
                } else {
                    activity4.continueSetup(true);
                }
                return;
            default:
                MainActivity activity6 = (MainActivity) this.activity;
                Dialog[] dialogArr = (Dialog[]) this.first;
                List list5 = (List) this.second;
                LanguagePair languagePair = (LanguagePair) this.third;
                activity6.getClass();
                // The dialog slot may be empty, so it is dismissed only if set; the list is then
                // shown with null as the second argument.
                Dialog dialog2 = dialogArr[0];
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                activity6.showItems(list5, null, languagePair);
                return;
        }
    }

    /**
     * Builds a mode 3 listener, storing the native language in third and the time array in second,
     * the order case 3 reads them.
     */
    public ActionClickListener(MainActivity activity, String[] learningOptions, String nativeLanguage, int[] currentTime) {
        this.mode = 3;
        this.activity = activity;
        this.first = learningOptions;
        this.third = nativeLanguage;
        this.second = currentTime;
    }
}
