// Stand-in for the Play Billing library's resolvable future that a completer (j4) keeps for cancellation
// (AppUtil.createFuture).
package com.google.android.gms.internal.play_billing;

public final class m4 extends i4 {
}
