// Stand-in for Play Billing's internal logger (obfuscated play_billing.w_2): i() logs a warning with its cause.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class w_2 {
    private w_2() {
    }

    public static void i(String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }
}
