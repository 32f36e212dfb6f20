// Stand-in for the Play Billing library's delegate future that an l4 wraps (AppUtil.createFuture sets its
// failure).
package com.google.android.gms.internal.play_billing;

public final class k4 extends i4 {
}
