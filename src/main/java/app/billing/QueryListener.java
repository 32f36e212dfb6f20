/*
 * Handles billing callbacks for one manager. The purchases callback passes each subscription
 * purchase whose b() returns 1 to processPurchase, then starts the in-app query. That query gets a
 * RestorePurchasesListener, which is told whether a subscription was found and whether this query
 * succeeded. The acknowledge and consume callbacks schedule a retry through DelayedTask two
 * seconds later when the call failed, retry is set and the owner is still open.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.y_2;

import java.util.List;

public final class QueryListener implements m.m_2, m.q_2, m.r_2 {
    public final BillingManager owner;
    public final boolean retry;
    public final String token;

    public QueryListener(BillingManager owner, boolean retry, String token) {
        this.owner = owner;
        this.retry = retry;
        this.token = token;
    }

    @Override public void a(m.h_2 billingResult, List list) {
        // Treats a result code of 0 as a successful query. On any other code the list is ignored,
        // but the in-app query still runs, with queried false.
        boolean queried = billingResult.a == 0;
        BillingManager owner = this.owner;
        boolean foundSubs = false;
        if (queried && list != null) {
            for (Purchase purchase : (List<Purchase>) list) {
                if (purchase.b() != 1) continue;
                owner.processPurchase(purchase, "subs", retry);
                foundSubs = true;
            }
        }
        m.c_2 billingClient = owner.billingClient;
        m.m_2 inappListener = new RestorePurchasesListener(owner, retry, foundSubs, queried, token);
        // Query in-app purchases with a 30s timeout; report a failure right away if the query cannot be started.
        if (m.c_2.h(new m.u(billingClient, inappListener, "inapp"), 30000L,
                new d0.j_2(billingClient, inappListener, 6, false), billingClient.n(), billingClient.g()) == null) {
            // If the query cannot be scheduled, the listener is called right away with the result
            // from q(), so RestorePurchasesListener runs on either path.
            m.h_2 failure = billingClient.q();
            billingClient.C(25, 9, failure);
            inappListener.a(failure, y_2.e);
        }
    }

    public void onAcknowledgeResponse(m.h_2 billingResult) {
        if (billingResult.a != 0 && retry && !owner.closed) {
            // DelayedTask kind 1 later moves to the owner's executor and calls acknowledge again
            // with the same token.
            owner.mainHandler.postDelayed(new DelayedTask(owner, token, 1), 2000L);
        }
    }

    public void onConsumeResponse(m.h_2 billingResult) {
        int code = billingResult.a;
        // Code 8 is excluded along with 0, so that response never schedules a consume retry.
        if (code != 0 && code != 8 && retry && !owner.closed) {
            owner.mainHandler.postDelayed(new DelayedTask(owner, token, 0), 2000L);
        }
    }
}
