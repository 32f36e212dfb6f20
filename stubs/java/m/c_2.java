// Stand-in for Play Billing's BillingClientImpl (obfuscated m.c_2). It connects at once (the state listener
// gets result code 0), answers product queries from a fixed catalogue of the app's products with prices,
// answers unpaid (a purchases query returns no purchases) and launches purchase flows that never complete.
// Only test code may hand the app a purchase, through deliverPurchasesForTest; the app never calls it.
package m;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;


import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

public class c_2 {
    /** The client most recently built, which the test hook delivers to. */
    private static volatile c_2 latest;

    private static final String YEARLY_OFFER = "{\"basePlanId\":\"yearly\",\"offerIdToken\":\"telteto_plus.yearly.trial7d\","
            + "\"pricingPhases\":[{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"KRW\",\"billingPeriod\":\"P1W\",\"billingCycleCount\":1},"
            + "{\"formattedPrice\":\"\u20a969,000\",\"priceAmountMicros\":69000000000,\"priceCurrencyCode\":\"KRW\",\"billingPeriod\":\"P1Y\",\"billingCycleCount\":0}]}";
    private static final String MONTHLY_OFFER = "{\"basePlanId\":\"monthly\",\"offerIdToken\":\"telteto_plus.monthly\","
            + "\"pricingPhases\":[{\"formattedPrice\":\"\u20a98,900\",\"priceAmountMicros\":8900000000,\"priceCurrencyCode\":\"KRW\",\"billingPeriod\":\"P1M\",\"billingCycleCount\":0}]}";
    /** The products the app queries, as the Play Store would describe them. */
    private static final String[] CATALOG = {
            "{\"productId\":\"telteto_plus\",\"type\":\"subs\",\"subscriptionOfferDetails\":[" + YEARLY_OFFER + "," + MONTHLY_OFFER + "]}",
            "{\"productId\":\"telteto_plus_monthly\",\"type\":\"subs\",\"subscriptionOfferDetails\":[" + MONTHLY_OFFER + "]}",
            "{\"productId\":\"telteto_plus_yearly\",\"type\":\"subs\",\"subscriptionOfferDetails\":[" + YEARLY_OFFER + "]}",
            "{\"productId\":\"telteto_pass_30\",\"type\":\"inapp\",\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"\u20a94,900\","
                    + "\"priceAmountMicros\":4900000000,\"priceCurrencyCode\":\"KRW\",\"offerToken\":\"telteto_pass_30.offer\"}}"
    };

    /** The state listener of the current connection (onBillingServiceDisconnected is A.b()). */
    public volatile d_2 A;

    private final Context context;
    private final n_2 purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    private volatile int state;
    private int connectionAttempts;
    /** Tokens of purchases handed over by test code; only these can be consumed or acknowledged. */
    private final Set<String> ownedTokens = Collections.synchronizedSet(new HashSet<>());
    /** Flows launched through d(); none of them ever completes. */
    public final List<g_2> launchedFlows = Collections.synchronizedList(new ArrayList<>());

    public c_2(e0.f_2 pendingPurchasesParams, Context context, n_2 listener, b builder) {
        this.context = context;
        this.purchasesListener = listener;
        latest = this;
    }

    public c_2(e0.f_2 pendingPurchasesParams, Context context, b builder) {
        this(pendingPurchasesParams, context, null, builder);
    }

    /** startConnection */
    public void f(d_2 listener) {
        if (state == 2) {
            listener.a(f0_2.a);
            return;
        }
        A = listener;
        state = 1;
        x_2 connection = new x_2(this, listener, ++connectionAttempts);
        handler.post(() -> {
            if (state != 1) {
                return;
            }
            v(2);
            connection.c(f0_2.a);
        });
    }

    /** endConnection */
    public void c() {
        v(3);
        synchronized (this) {
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    /** consumeAsync */
    public void b(a_2 params, q_2 listener) {
        final h_2 result = state != 2 ? q() : (ownedTokens.remove(params.a) ? f0_2.a : f0_2.g);
        handler.post(() -> listener.onConsumeResponse(result));
    }

    /** acknowledgePurchase */
    public void a(a_2 params, r_2 listener) {
        final h_2 result = state != 2 ? q() : (ownedTokens.contains(params.a) ? f0_2.a : f0_2.g);
        handler.post(() -> listener.onAcknowledgeResponse(result));
    }

    /** queryProductDetailsAsync: answers from the catalogue with the products asked for. */
    public void e(o_2 params, s_2 listener) {
        final ArrayList<l_2> found = new ArrayList<>();
        final h_2 result;
        if (state != 2) {
            result = q();
        } else {
            result = f0_2.a;
            for (Object item : params.a) {
                p_2 product = (p_2) item;
                for (String json : CATALOG) {
                    try {
                        l_2 details = new l_2(json);
                        if (details.c.equals(product.a) && details.d.equals(product.b)) {
                            found.add(details);
                        }
                    } catch (JSONException e) {
                        C(26, 7, f0_2.e);
                    }
                }
            }
        }
        handler.post(() -> listener.handleResponse(result, new v_2(found)));
    }

    /** launchBillingFlow: the flow is accepted (code 0) but never completes; no purchase is reported. */
    public h_2 d(Activity activity, g_2 params) {
        if (state != 2) {
            return q();
        }
        if (params.b.isEmpty() || params.b.get(0).a == null) {
            return new h_2(5, "No product details were provided.");
        }
        launchedFlows.add(params);
        return f0_2.a;
    }

    /** Runs task on the executor; if it has not finished after timeoutMs, cancels it and runs onTimeout. */
    public static Future h(Callable task, long timeoutMs, Runnable onTimeout, Handler handler, ExecutorService executor) {
        try {
            final Future future = executor.submit(task);
            handler.postDelayed(() -> {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    Log.w("BillingClient", "Async task is taking too long, cancel it!");
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }, (long) (timeoutMs * 0.95));
            return future;
        } catch (Exception e) {
            Log.w("BillingClient", "Async task throws exception!", e);
            return null;
        }
    }

    public Handler n() {
        return handler;
    }

    public synchronized ExecutorService g() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /** The result for a call that cannot run: disconnected when not connected, else an internal error. */
    public h_2 q() {
        return state == 0 || state == 3 || state == 1 ? f0_2.c : f0_2.e;
    }

    /** Records a failed call (reason, operation, result). */
    public void C(int reason, int operation, h_2 result) {
        Log.w("BillingClient", "Billing call failed: reason=" + reason + " operation=" + operation + " " + result);
    }

    /** Records a connection event (reason, attempt, result). */
    public void u(int reason, int attempt, h_2 result) {
        Log.w("BillingClient", "Billing connection event: reason=" + reason + " attempt=" + attempt + " " + result);
    }

    /** Sets the connection state. */
    public void v(int newState) {
        if (state != 3 || newState == 3) {
            state = newState;
        }
    }

    /** queryPurchasesAsync, run by m.u: the stand-in owns no purchases, so the list is always empty. */
    final void answerPurchases(String productType, m_2 listener) {
        final h_2 result = state == 2 ? f0_2.a : q();
        handler.post(() -> listener.a(result, com.google.android.gms.internal.play_billing.y_2.e));
    }

    /**
     * Test hook (tests only; the app never calls it): hands purchases to the PurchasesUpdatedListener of the
     * most recently built client, as Play would when a purchase flow completes.
     */
    public static void deliverPurchasesForTest(int responseCode, List<Purchase> purchases) {
        c_2 client = latest;
        if (client == null || client.purchasesListener == null) {
            throw new IllegalStateException("No billing client with a purchases listener has been built.");
        }
        for (Purchase purchase : purchases) {
            String token = purchase.c.optString("purchaseToken", purchase.c.optString("token"));
            client.ownedTokens.add(token);
            Purchase.ISSUED.put(token, purchase.a().isEmpty() ? "" : purchase.a().get(0));
        }
        final List<Purchase> copy = new ArrayList<>(purchases);
        client.handler.post(() -> client.purchasesListener.k(new h_2(responseCode, ""), copy));
    }
}
