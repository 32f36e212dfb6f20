// Stand-in for Play Billing's ProductDetails.PricingPhases (obfuscated m.t_2): the list of phases of one offer.
package m;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class t_2 {
    public final ArrayList<j_2> c = new ArrayList<>();

    public t_2(JSONArray phases) {
        if (phases != null) {
            for (int i = 0; i < phases.length(); i++) {
                JSONObject phase = phases.optJSONObject(i);
                if (phase != null) {
                    c.add(new j_2(phase));
                }
            }
        }
    }
}
