// Stand-in for the Play Billing library's future returned by CallbackToFutureAdapter (AppUtil.createFuture):
// b is the delegate future that the completer resolves.
package com.google.android.gms.internal.play_billing;

public final class l4 {
    public final k4 b = new k4();

    // The completer is the one whose b field is this future; nothing is read from it here.
    public l4(j4 completer) {
    }
}
