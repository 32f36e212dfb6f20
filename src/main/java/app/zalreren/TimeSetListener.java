/*
 * Applies a time chosen in a picker to the stored reminder settings, with mode choosing the
 * screen. Mode 0, from the incoming-call screen, saves the time, clears snooze and notifications,
 * reschedules, shows a toast and finishes. Any other mode, from MainActivity, saves the time into
 * the activity's settings and reschedules. It also marks sync dirty, updates the displayed time
 * and refreshes the main view.
 */
package app.zalreren;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.callflow.config.ReminderSettings;
import app.callflow.text.UiUtil;
import app.sync.SyncManager;
import com.telteto.app.MainActivity;
import com.telteto.app.study.IncomingCallActivity;

import java.util.Locale;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final int mode;
    public final Activity activity;
    /**
     * Holds a CallConfigLoader in mode 0 and the TextView showing the time otherwise.
     */
    public final Object target;
    public final String label;

    public TimeSetListener(Activity activity, Object target, String label, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
        this.label = label;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        String formatted;
        switch (this.mode) {
            case 0:
                IncomingCallActivity activity = (IncomingCallActivity) this.activity;
                CallConfigLoader loader = (CallConfigLoader) this.target;
                String label = this.label;
                activity.getClass();
                ReminderSettings updated = loader.withTime(hour, minute);
                // Snooze and current notifications are cancelled before the schedule is rebuilt
                // from the updated settings.
                ZalreRenNotifier.cancelSnooze(activity);
                ZalreRenNotifier.cancelNotifications(activity);
                ZalreRenNotifier.refreshSchedule(activity, updated);
                // Locale.US keeps ASCII digits, so hour 7 and minute 5 format as 07:05.
                Toast.makeText(activity, UiUtil.formatLabel(label, String.format(Locale.US, "%02d:%02d", Integer.valueOf(hour), Integer.valueOf(minute))), Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            default:
                MainActivity activity2 = (MainActivity) this.activity;
                TextView timeText = (TextView) this.target;
                String filterLabel = this.label;
                activity2.reminderSettings = activity2.configLoader.withTime(hour, minute);
                ZalreRenNotifier.cancelSnooze(activity2);
                // The activity's settings field is updated first, so the schedule is built from
                // the new time.
                ZalreRenNotifier.refreshSchedule(activity2, activity2.reminderSettings);
                SyncManager sync = activity2.syncManager;
                if (sync != null) {
                    sync.markDirty();
                }
                formatted = String.format(Locale.US, "%02d:%02d", Integer.valueOf(hour), Integer.valueOf(minute));
                MainActivity.applyText(timeText, formatted);
                activity2.refreshMainView();
                Toast.makeText(activity2, UiUtil.formatLabel(filterLabel, formatted), Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
