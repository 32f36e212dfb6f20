// Stand-in for Play Billing's ProductDetails.OneTimePurchaseOfferDetails (obfuscated m.i_2):
// a = formatted price, b = offer token.
package m;

import org.json.JSONObject;

public final class i_2 {
    public final String a;
    public final String b;

    public i_2(JSONObject json) {
        this.a = json.optString("formattedPrice");
        this.b = json.optString("offerToken");
    }
}
