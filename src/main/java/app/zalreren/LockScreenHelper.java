/*
 * Wraps the activity calls that let the incoming-call screen show above the lock screen and turn
 * the display on.
 */
package app.zalreren;

import com.telteto.app.study.IncomingCallActivity;

public abstract class LockScreenHelper {
    public static void showOverLockscreen(IncomingCallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
