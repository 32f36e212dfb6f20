package app.recording;

import android.media.AudioRecord;

/** Settings applied to the call microphone on API 30 and later. */
public final class RecordingConfigurator {
    private RecordingConfigurator() {
    }

    /** Marks the capture as privacy sensitive, so no other app may record alongside the call. */
    public static void configure(AudioRecord.Builder builder) {
        builder.setPrivacySensitive(true);
    }
}
