// Stand-in for Play Billing's QueryProductDetailsResult (obfuscated m.v_2): target = the product details found.
package m;

import java.util.List;

public final class v_2 {
    public final List<l_2> target;

    public v_2(List<l_2> productDetails) {
        this.target = productDetails;
    }
}
