// Stand-in for the Play Billing library's failed-future outcome (AppUtil.createFuture stores one when the
// resolver throws).
package com.google.android.gms.internal.play_billing;

public final class e2 {
    public final Throwable a;

    public e2(Throwable cause) {
        this.a = cause;
    }
}
