// Stand-in for Play Billing's PurchasesResponseListener (obfuscated m.m_2).
package m;

import java.util.List;

public interface m_2 {
    void a(h_2 result, List purchases);
}
