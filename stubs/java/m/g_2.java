// Stand-in for Play Billing's BillingFlowParams (obfuscated m.g_2), built by play_billing.n_2.a().
package m;

import java.util.ArrayList;
import java.util.List;

public final class g_2 {
    public final String a;
    public final List<e_2> b;

    public g_2(String obfuscatedAccountId, List<e_2> productDetailsParams) {
        this.a = obfuscatedAccountId;
        this.b = new ArrayList<>(productDetailsParams);
    }
}
