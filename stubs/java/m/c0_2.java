// Stand-in for Play Billing's testing client (obfuscated m.c0_2), chosen when the manifest enables billing
// overrides testing; it behaves like the c_2 stand-in.
package m;

import android.content.Context;

public final class c0_2 extends c_2 {
    public c0_2(e0.f_2 pendingPurchasesParams, Context context, n_2 listener, b builder) {
        super(pendingPurchasesParams, context, listener, builder);
    }

    public c0_2(e0.f_2 pendingPurchasesParams, Context context, b builder) {
        super(pendingPurchasesParams, context, builder);
    }
}
