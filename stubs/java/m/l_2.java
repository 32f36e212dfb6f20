// Stand-in for Play Billing's ProductDetails (obfuscated m.l_2), parsed from the product JSON:
// c = product id, d = product type, h = subscription offers, a() = one-time offer.
package m;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class l_2 {
    public final String c;
    public final String d;
    public final List<k> h;
    private final i_2 oneTimeOffer;

    public l_2(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        this.c = root.getString("productId");
        this.d = root.getString("type");
        JSONArray offers = root.optJSONArray("subscriptionOfferDetails");
        if (offers != null) {
            ArrayList<k> list = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                list.add(new k(offers.getJSONObject(i)));
            }
            this.h = list;
        } else {
            this.h = null;
        }
        JSONObject oneTime = root.optJSONObject("oneTimePurchaseOfferDetails");
        this.oneTimeOffer = oneTime != null ? new i_2(oneTime) : null;
    }

    public i_2 a() {
        return oneTimeOffer;
    }
}
