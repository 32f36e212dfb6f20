package app.media;

import android.media.Ringtone;

/** API 28 call kept apart from IncomingCallActivity: the ringtone repeats by itself. */
public final class RingtoneLoop {
    private RingtoneLoop() {
    }

    public static void enable(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
