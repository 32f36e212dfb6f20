package app.actions;

import android.widget.LinearLayout;

import com.telteto.app.MainActivity;

import java.util.function.BooleanSupplier;

/**
 * Tells a voice-sample load whether its result is still wanted: the activity is open, the row is
 * still shown and the shared slot still names the requested voice.
 */
public final class SampleResultHandler implements BooleanSupplier {
    public final MainActivity activity;
    public final LinearLayout row;
    public final String voice;
    public final String[] voices;

    public SampleResultHandler(MainActivity activity, LinearLayout row, String voice, String[] voices) {
        this.activity = activity;
        this.row = row;
        this.voice = voice;
        this.voices = voices;
    }

    @Override
    public final boolean getAsBoolean() {
        return !activity.isFinishing() && !activity.isDestroyed() && row.getParent() != null
                && voice != null && voice.equals(voices[0]);
    }
}
