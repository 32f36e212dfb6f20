/*
 * Stores a picked time in the shared two-slot array, hour then minute, and relabels the button
 * with a localized prompt followed by the time as HH:MM.
 */
package app.actions;

import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import com.telteto.app.MainActivity;

import app.callflow.state.Languages;

import java.util.Locale;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final MainActivity activity;
    public final int[] time;
    public final Button button;
    public final String language;

    public TimeSetListener(MainActivity activity, int[] time, Button button, String language) {
        this.activity = activity;
        this.time = time;
        this.button = button;
        this.language = language;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        int[] time = this.time;
        time[0] = hourOfDay;
        time[1] = minute;
        String language = Languages.normalizeLanguage(this.language);
        int choice = -1;
        // The hash cases only narrow the search; equals confirms the language, so a colliding code
        // leaves choice at -1. The ja case needs no break because it is last.
        switch (language.hashCode()) {
            default: {
                break;
            }
            case 3428: {
                if (!language.equals("ko")) break;
                choice = 1;
                break;
            }
            case 3383: {
                if (!language.equals("ja")) break;
                choice = 0;
            }
        }
        String label = choice != 0 ? (choice != 1 ? "Pick Custom Time" : "\uc6d0\ud558\ub294 \uc2dc\uac04 \uc9c1\uc811 \uc120\ud0dd") : "\u597d\u304d\u306a\u6642\u9593\u3092\u9078\u3076";
        // Locale.US keeps the digits ASCII and zero-padded: hour 7 and minute 5 give "Pick Custom
        // Time (07:05)" for an English language.
        String text = label + " (" + String.format(Locale.US, "%02d:%02d", new Object[]{hourOfDay, minute}) + ")";
        this.activity.setButtonLabel(this.button, text, true);
    }
}
