// Stand-in for Play Billing's ProductDetails.PricingPhase (obfuscated m.j_2), read from its JSON.
package m;

import org.json.JSONObject;

public final class j_2 {
    public final String a;
    public final long b;
    public final String c;
    public final int d;

    public j_2(JSONObject json) {
        this.a = json.optString("formattedPrice");
        this.b = json.optLong("priceAmountMicros");
        this.c = json.optString("billingPeriod");
        this.d = json.optInt("billingCycleCount");
    }
}
