/*
 * Keeps the ringtone going while the incoming-call screen rings, restarting it whenever it has
 * stopped. It re-posts itself every 1200 ms until ringing ends or the activity finishes.
 */
package app.zalreren;

import android.media.Ringtone;

import com.telteto.app.study.IncomingCallActivity;

public final class RingtoneRepeater implements Runnable {
    public final IncomingCallActivity activity;

    public RingtoneRepeater(IncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        IncomingCallActivity activity = this.activity;
        if (activity.ringing && !activity.isFinishing() && !activity.isDestroyed()) {
            Ringtone ringtone = activity.ringtone;
            if (ringtone != null && !ringtone.isPlaying()) {
                try {
                    // A play failure is swallowed so the loop keeps rescheduling.
                    activity.ringtone.play();
                } catch (RuntimeException ignored) {
                }
            }
            activity.mainHandler.postDelayed(this, 1200L);
        }
    }
}
