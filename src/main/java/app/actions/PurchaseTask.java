/*
 * Runnable that starts a purchase on the MainActivity held by an ActivityHolder, with an integer
 * kind choosing what is bought. Kind 0 checks that the activity and billing manager are still
 * usable, starts a connection, and then either builds a purchase flow from the cached pass product
 * or requests product details and shows a localized notice. Kind 1 hands the "monthly" plan name
 * and every other kind the "yearly" plan name to the billing manager's own launchPurchaseFlow.
 */
package app.actions;

import com.telteto.app.MainActivity;

import app.billing.BillingManager;
import app.callflow.state.MapPutHelper;
import app.callflow.text.UiUtil;
import app.holder.ActivityHolder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PurchaseTask implements Runnable {
    /**
     * 0 buys the pass, 1 the monthly plan, and any other value the yearly plan.
     */
    public final int kind;
    /**
     * In kind 0 this string goes to resolveLanguage to choose the message language; in the other
     * kinds it is the last argument of launchPurchaseFlow.
     */
    public final String productId;
    public final ActivityHolder holder;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String source = this.productId;
                // The holder's activity is cast to MainActivity, so any other activity type throws
                // ClassCastException.
                MainActivity activity = (MainActivity) holder.activity;
                BillingManager billing = activity.billing;
                // Does nothing when billing is absent, the activity is finishing or destroyed, or
                // the billing manager is closed, so no flow is launched on a screen that is
                // going away.
                if (billing != null && !activity.isFinishing() && !activity.isDestroyed() && !billing.closed) {
                    // startConnection is called on every run, before the connected flag is read
                    // below.
                    billing.startConnection();
                    m.l_2 product;
                    // The pass product is read under billing.lock so one consistent reference is
                    // taken, even if another thread replaces it.
                    synchronized (billing.lock) {
                        product = billing.passDetails;
                    }
                    // A flow is built only when the client is connected and the pass product is
                    // loaded; otherwise the else branch requests details and shows a notice
                    // instead.
                    if (billing.connected && product != null) {
                        androidx.activity.f_2 paramsBuilder = new androidx.activity.f_2(8, false);
                        paramsBuilder.c = product;
                        // The offer token is set only when product.a() and its token are both
                        // non-null; otherwise that builder field stays unset.
                        if (product.a() != null) {
                            String offerToken = product.a().b;
                            if (offerToken != null) {
                                paramsBuilder.d = offerToken;
                            }
                        }
                        if ((m.l_2) paramsBuilder.c == null) {
                            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                        }
                        Object[] productParams = {new m.e_2(paramsBuilder)};
                        com.google.android.gms.internal.play_billing.n_2 flowBuilder = new com.google.android.gms.internal.play_billing.n_2(3);
                        flowBuilder.e = new e0.f_2();
                        // The single params object goes through an unmodifiable list and is then
                        // copied into a new ArrayList, so the flow builder holds its own
                        // one-element list.
                        ArrayList paramsList = new ArrayList<>(1);
                        Object firstParams = productParams[0];
                        Objects.requireNonNull(firstParams);
                        paramsList.add(firstParams);
                        List unmodifiableParams = Collections.unmodifiableList(paramsList);
                        flowBuilder.d = new ArrayList<>(unmodifiableParams);
                        // The hashed account id is attached only when it is non-empty; an empty
                        // result leaves that builder field unset.
                        String accountId = billing.hashedAccountId();
                        if (!accountId.isEmpty()) {
                            flowBuilder.c = accountId;
                        }
                        // The value returned by billingClient.d for this activity and the built
                        // flow is passed to handleBillingResult, together with the language
                        // resolved from the source string and a null third argument.
                        billing.handleBillingResult(billing.billingClient.d(activity, flowBuilder.a()), billing.resolveLanguage(source), null);
                    } else {
                        // Product details are requested again before the notice is shown; this run
                        // does not wait for them.
                        billing.queryProductDetails();
                        String label = billing.resolveLanguage(source);
                        // "Product details are still loading" notice, keyed by language code
                        Map.Entry[] entries = {new AbstractMap.SimpleImmutableEntry<>("ko",
                                "Google Play \uacb0\uc81c \uc0c1\ud488\uc744 \ubd88\ub7ec\uc624\ub294 \uc911\uc785\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694."),
                                new AbstractMap.SimpleImmutableEntry<>("en",
                                "Loading Google Play pass details. Please try again in a moment."),
                                new AbstractMap.SimpleImmutableEntry<>("ja",
                                "Google Play\u30b9\u30c8\u30a2\u306e\u30d1\u30b9\u5546\u54c1\u3092\u6e96\u5099\u4e2d\u3067\u3059\u3002\u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002"),
                                new AbstractMap.SimpleImmutableEntry<>("zh",
                                "\u6b63\u5728\u52a0\u8f7d Google Play \u5546\u54c1\u4fe1\u606f\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"),
                                new AbstractMap.SimpleImmutableEntry<>("es",
                                "Cargando el pase de Google Play. Int\u00e9ntalo de nuevo en un momento."),
                                new AbstractMap.SimpleImmutableEntry<>("fr",
                                "Chargement du pass Google Play. R\u00e9essayez dans un instant."),
                                new AbstractMap.SimpleImmutableEntry<>("de",
                                "Google Play-Pass wird geladen. Bitte gleich noch einmal versuchen."),
                                new AbstractMap.SimpleImmutableEntry<>("pt",
                                "Carregando o passe do Google Play. Tente novamente em instantes."),
                                new AbstractMap.SimpleImmutableEntry<>("it",
                                "Caricamento pass Google Play in corso. Riprova tra poco."),
                                new AbstractMap.SimpleImmutableEntry<>("ru",
                                "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0434\u0430\u043d\u043d\u044b\u0435 \u043f\u0430\u043a\u0435\u0442\u0430 Google Play. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0447\u0443\u0442\u044c \u043f\u043e\u0437\u0436\u0435."),
                                new AbstractMap.SimpleImmutableEntry<>("vi",
                                "\u0110ang t\u1ea3i g\u00f3i Google Play. Vui l\u00f2ng th\u1eed l\u1ea1i sau gi\u00e2y l\u00e1t."),
                                new AbstractMap.SimpleImmutableEntry<>("id",
                                "Memuat detail paket Google Play. Coba lagi sebentar lagi.")};
                        // The loop bound of 12 must match the entry array length: a shorter array
                        // would throw ArrayIndexOutOfBoundsException, and a longer one would have
                        // its extra entries ignored.
                        HashMap map = new HashMap<>(12);
                        for (int index = 0; index < 12; index++) {
                            Map.Entry entry = entries[index];
                            Object key = entry.getKey();
                            // A non-null return from putEntry is treated as an earlier value under
                            // the same key, so a repeated language code fails at once with
                            // "duplicate key: " followed by the code.
                            if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                                throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                            }
                        }
                        // localize receives the resolved language and the read-only map, and its
                        // result is passed to showMessage.
                        billing.showMessage(UiUtil.localize(label, Collections.unmodifiableMap(map)));
                    }
                }
                return;
            }
            case 1: {
                String source = this.productId;
                MainActivity activity = (MainActivity) holder.activity;
                BillingManager billing = activity.billing;
                // Monthly and yearly purchases skip kind 0's finishing, destroyed and closed
                // checks and require only a billing manager.
                if (billing != null) {
                    billing.launchPurchaseFlow(activity, "monthly", source);
                }
                return;
            }
            // Every kind other than 0 and 1 buys the yearly plan.
            default: {
                String source = this.productId;
                MainActivity activity = (MainActivity) holder.activity;
                BillingManager billing = activity.billing;
                if (billing != null) {
                    billing.launchPurchaseFlow(activity, "yearly", source);
                }
                return;
            }
        }
    }

    public PurchaseTask(ActivityHolder holder, String productId, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.productId = productId;
    }
}
