// Stand-in for the Play Billing library's CallbackToFutureAdapter completer (AppUtil.createFuture): a is the
// tag, b the future it completes, c the cancellation future.
package com.google.android.gms.internal.play_billing;

public final class j4 {
    public Object a;
    public l4 b;
    public m4 c;
}
