// Stand-in for Play Billing's PurchasesUpdatedListener (obfuscated m.n_2).
package m;

import java.util.List;

public interface n_2 {
    void k(h_2 result, List purchases);
}
