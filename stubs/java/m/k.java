// Stand-in for Play Billing's ProductDetails.SubscriptionOfferDetails (obfuscated m.k):
// a = base plan id, b = offer token, c = pricing phases.
package m;

import org.json.JSONObject;

public final class k {
    public final String a;
    public final String b;
    public final t_2 c;

    public k(JSONObject json) {
        this.a = json.optString("basePlanId");
        this.b = json.optString("offerIdToken");
        this.c = new t_2(json.optJSONArray("pricingPhases"));
    }
}
