// Stand-in for Play Billing's QueryProductDetailsParams (obfuscated m.o_2): the list of products to query.
package m;

import com.google.android.gms.internal.play_billing.u;

public final class o_2 {
    public u a;
}
