/*
 * Receives product-detail query results for the owner. Kind 0 stores the three subscription
 * details, and any other kind stores the pass details. Each looks entries up by product id,
 * assigns the owner's fields under its lock, then posts TaskRunnable kind 6 to the main handler. A
 * non-zero result code returns early and leaves the earlier details in place.
 */
package app.billing;

import java.util.HashMap;
import java.util.List;

import app.call.TaskRunnable;
import app.callflow.config.KeyExtractor;

public final class QueryResponseHandler implements m.s_2 {
    public final int kind;
    public final BillingManager owner;

    public QueryResponseHandler(BillingManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void handleResponse(m.h_2 billingResult, m.v_2 v) {
        switch (kind) {
            case 0: {
                BillingManager manager = owner;
                if (billingResult.a != 0) return;
                HashMap subsDetails = BillingManager.mapByIds(BillingManager.subsProductIds, (List) v.target, new KeyExtractor(2));
                synchronized (manager.lock) {
                    // An id missing from the returned list stores null, which clears any earlier
                    // details for that product.
                    manager.plusDetails = (m.l_2) subsDetails.get("telteto_plus");
                    manager.monthlyDetails = (m.l_2) subsDetails.get("telteto_plus_monthly");
                    manager.yearlyDetails = (m.l_2) subsDetails.get("telteto_plus_yearly");
                }
                manager.mainHandler.post(new TaskRunnable(6, manager));
                return;
            }
            default: {
                BillingManager manager = owner;
                if (billingResult.a != 0) return;
                HashMap inappDetails = BillingManager.mapByIds(BillingManager.inappProductIds, (List) v.target, new KeyExtractor(2));
                synchronized (manager.lock) {
                    manager.passDetails = (m.l_2) inappDetails.get("telteto_pass_30");
                }
                manager.mainHandler.post(new TaskRunnable(6, manager));
            }
        }
    }
}
