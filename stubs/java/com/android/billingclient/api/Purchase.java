// Stand-in for Play Billing's Purchase, parsed from the purchase JSON: a() = product ids,
// b() = purchase state (1 purchased, 2 pending), c = the JSON.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /** Purchases Play issued, token to product id; only test code hands Play a purchase (m.c_2.deliverPurchasesForTest). */
    public static final Map<String, String> ISSUED = Collections.synchronizedMap(new HashMap<>());

    /** The product of a purchase token that Play issued, else null: what the backend asks Play when it verifies. */
    public static String issuedProduct(String purchaseToken) {
        return purchaseToken == null ? null : ISSUED.get(purchaseToken);
    }

    public final String a;
    public final String b;
    public final JSONObject c;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.a = jsonPurchaseInfo;
        this.b = signature;
        this.c = new JSONObject(jsonPurchaseInfo);
    }

    public ArrayList<String> a() {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = c.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (c.has("productId")) {
            products.add(c.optString("productId"));
        }
        return products;
    }

    public int b() {
        // The JSON's purchaseState 4 is PENDING; every other value is PURCHASED.
        return c.optInt("purchaseState", 1) != 4 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
