/*
 * Manages one Google Play Billing session. The constructor builds the client with this object as
 * the purchases-update listener. startConnection connects on demand, queryProductDetails and
 * queryPurchases ask for catalog and owned items, and launchPurchaseFlow picks an offer from the
 * cached product details and starts checkout. Results for a checkout arrive in k, which either
 * shows a message, re-queries purchases, or passes completed purchases to processPurchase, which
 * moves verification onto the executor. The volatile connected, connecting and closed flags gate
 * the public entry points, and after close() most calls return early. The four product-details
 * fields are read under lock.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.callflow.dialog.AppUtil;
import app.callflow.text.Session;
import app.callflow.text.SessionStore;
import app.callflow.text.UiUtil;
import app.core.TaskHolder;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.u;
import com.google.android.gms.internal.play_billing.y_2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import m.c0_2;

import org.json.JSONObject;

/**
 * Google Play Billing 라이프사이클 관리.
 */
public final class BillingManager implements m.n_2, AutoCloseable {
    private static final String PLUS_SUBSCRIPTION_PRODUCT_ID = "telteto_plus";
    private static final String PLUS_SUBSCRIPTION_YEARLY_PRODUCT_ID = "telteto_plus_yearly";
    /**
     * The three subscription IDs go out together in a single "subs" details request, because
     * buildProductParams rejects a list that mixes product types.
     */
    public static final List<String> subsProductIds = List.of(
            PLUS_SUBSCRIPTION_PRODUCT_ID, "telteto_plus_monthly", PLUS_SUBSCRIPTION_YEARLY_PRODUCT_ID);
    private static final String PASS_PRODUCT_ID = "telteto_pass_30";
    /**
     * k treats a purchase as "inapp" only when its product list contains PASS_PRODUCT_ID; every
     * other purchase is handled as "subs".
     */
    public static final List<String> inappProductIds = List.of(PASS_PRODUCT_ID);

    /**
     * The application context is kept instead of the caller's context, so the manager does not
     * hold on to an Activity that is passed in.
     */
    public final Context appContext;
    public final BillingStateStore settingsProvider;
    public final TaskHolder callbackHandler;
    public final ExecutorService executor;
    public final m.c_2 billingClient;
    /**
     * Bound to the main looper so that showMessage can be called from executor or billing callback
     * threads and still display on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These three flags are volatile but not guarded by lock. Each entry point reads them once at
     * its start.
     */
    public volatile boolean connected;
    public volatile boolean connecting;
    public volatile boolean closed;
    /**
     * Used as the verified profile ID only for a "subs" purchase of the base plus product. It
     * stays empty unless something assigns it.
     */
    public volatile String obfuscatedProfileId = "";

    /**
     * The four details fields are read inside synchronized (lock) by launchPurchaseFlow,
     * findProductDetails and getCurrentOfferToken, so any writer should also take lock.
     */
    public m.l_2 plusDetails;
    public m.l_2 monthlyDetails;
    public m.l_2 yearlyDetails;
    public m.l_2 passDetails;
    /**
     * close() clears this list.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();

    /** 복수 쓰레드에서 접근하는 필드들을 보호하는 락 */
    public final Object lock = new Object();

    public BillingManager(
            Context context,
            BillingStateStore settingsProvider,
            ExecutorService executor,
            TaskHolder callbackHandler
    ) {
        this.appContext = context.getApplicationContext();
        this.settingsProvider = settingsProvider;
        this.executor = executor;
        this.callbackHandler = callbackHandler;
        // The builder gets this manager as its listener (c), a new e0.f_2 in a, and d set to true
        // before validation.
        m.b builder = new m.b(appContext);
        builder.c = this;
        builder.a = new e0.f_2();
        builder.d = true;
        if (appContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (builder.c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if (builder.a == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        if (builder.c != null) {
            m.c_2 client;
            e0.f_2 pendingParams = builder.a;
            m.n_2 listener = builder.c;
            // The builder's a() decides which of the two client classes is built. Both receive the
            // same params, application context, listener and builder.
            client = builder.a() ? new c0_2(pendingParams, appContext, listener, builder) : new m.c_2(pendingParams, appContext, listener, builder);
            this.billingClient = client;
        } else {
            m.c_2 client;
            e0.f_2 pendingParams = builder.a;
            client = builder.a() ? new c0_2(pendingParams, appContext, builder) : new m.c_2(pendingParams, appContext, builder);
            this.billingClient = client;
        }
    }

    // ========== 초기화 ==========

    /**
     * BillingClient 연결을 시도한다.
     * 이미 종료됐거나 연결 중이거나 연결된 상태면 무시.
     */
    public final void startConnection() {
        // Only one connection attempt is made at a time. Once connected is true, the method never
        // reconnects.
        if (closed || connected || connecting) return;
        // Set before calling into the client, so that a re-entrant or concurrent call during the
        // attempt returns early.
        connecting = true;
        try {
            // The TaskHolder carries code 18 and a reference to this manager to billingClient.f.
            billingClient.f(new TaskHolder(
                    18,
                    this
            ));
        } catch (RuntimeException e) {
            // If the call throws, both flags are cleared so that a later startConnection can try
            // again. The exception is not propagated.
            connecting = false;
            connected = false;
        }
    }

    // ========== 종료 ==========

    @Override
    public final void close() {
        // closed is set first, so that consume, acknowledge, the queries and processPurchase
        // become no-ops even if the client shutdown below fails.
        closed = true;
        connected = false;
        listeners.clear();
        try {
            // A RuntimeException from shutting down the client is swallowed, so close() itself
            // does not throw from this call.
            billingClient.c();
        } catch (RuntimeException e) {
            // 종료 중 예외는 무시한다.
        }
    }

    // ========== 소비/확인 ==========

    /**
     * 일회성 상품 소비를 요청한다.
     */
    public final void consume(String purchaseToken, boolean acknowledged) {
        // After close() this returns silently, before the null-token check, so a null token is not
        // reported once closed.
        if (closed) return;
        m.c_2 client = billingClient;
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        // The token is wrapped in m.a_2. acknowledge builds the same params type and differs only
        // in calling client.a instead of client.b.
        m.a_2 consumeParams = new m.a_2();
        consumeParams.a = purchaseToken;
        // QueryListener receives the acknowledged flag and the token so that the response can be
        // matched to this purchase.
        client.b(consumeParams, new QueryListener(this, acknowledged, purchaseToken));
    }

    /**
     * 구독 확인을 요청한다.
     */
    public final void acknowledge(String purchaseToken, boolean acknowledged) {
        if (closed) return;
        m.c_2 client = billingClient;
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        m.a_2 ackParams = new m.a_2();
        ackParams.a = purchaseToken;
        // The same QueryListener class handles both consume and acknowledge responses.
        client.a(ackParams, new QueryListener(this, acknowledged, purchaseToken));
    }

    // ========== 쿼리 ==========

    /**
     * 구독/일회성 상품 정보를 Google Play에서 조회한다.
     */
    public final void queryProductDetails() {
        // Does nothing while disconnected and does not start a connection itself.
        // launchPurchaseFlow calls startConnection before reaching this.
        if (!connected || closed) return;
        // Tag 0 marks the subscription response handler and tag 1 the one-time product handler.
        // The two requests are independent and may complete in either order.
        billingClient.e(
                buildProductParams("subs", subsProductIds),
                new QueryResponseHandler(this, 0)
        );
        billingClient.e(
                buildProductParams("inapp", inappProductIds),
                new QueryResponseHandler(this, 1)
        );
    }

    /**
     * 현재 구독 구매 내역을 Google Play에서 조회한다.
     * 연결되지 않았으면 연결을 시도하고, includeMissingEntitlement인 경우 안내 메시지를 표시한다.
     */
    public final void queryPurchases(boolean includeMissingEntitlement) {
        if (closed) return;
        // Resolved before the branch, because both the listener and the not-connected message need
        // it.
        String language = AppUtil.getNativeLanguage(appContext);
        if (connected) {
            m.c_2 client = billingClient;
            m.m_2 listener = new QueryListener(this, includeMissingEntitlement, language);
            // If h returns null, a result from client.q() is recorded through client.C(25, 9,
            // result) and passed straight to the listener. This way the listener is still invoked
            // with that result and y_2.e.
            if (m.c_2.h(new m.u(client, listener, "subs"), 30000L, new d0.j_2(client, listener, 6, false), client.n(), client.g()) == null) {
                m.h_2 result = client.q();
                client.C(25, 9, result);
                com.google.android.gms.internal.play_billing.s_2 defaultValue = u.b;
                listener.a(result, y_2.e);
            }
            return;
        }
        // When disconnected, the query is not queued. The caller has to call queryPurchases again
        // once the connection is up.
        startConnection();
        // The not-connected notice appears only when the caller passed true, as k and
        // handleBillingResult do for response code 7.
        if (includeMissingEntitlement) {
            showMessage(UiUtil.notConnectedMessage(language));
        }
    }

    // ========== PurchasesUpdatedListener ==========

    @Override
    public final void k(m.h_2 result, List purchases) {
        String language = AppUtil.getNativeLanguage(appContext);
        // The switch is on the response code. 0, 1 and 7 get specific handling and every other
        // code shows the localized error for that code.
        switch (result.a) {
            case 7:
                // 이미 소유한 상품: 구매 내역을 다시 조회한다.
                queryPurchases(true);
                break;
            case 1:
                // 사용자가 결제창을 닫은 경우 조용히 넘어간다.
                break;
            case 0:
                // A success code with a null or empty purchase list is reported through
                // errorMessage with code 0 instead of being ignored.
                if (purchases == null || purchases.isEmpty()) {
                    showMessage(UiUtil.errorMessage(result.a, language));
                    break;
                }
                for (Purchase purchase : (List<Purchase>) purchases) {
                    // A purchase whose b() is 2 only shows the localized pending-approval notice
                    // and is not processed. Purchases with b() other than 1 or 2 are skipped
                    // silently.
                    if (purchase.b() == 2) {
                        showMessage(UiUtil.localize(language, Map.ofEntries(
                                Map.entry("ko",
                                        "\uacb0\uc81c \uc2b9\uc778 \ub300\uae30 \uc911\uc785\ub2c8\ub2e4. \uc2b9\uc778 \uc644\ub8cc \ud6c4 \uc790\ub3d9\uc73c\ub85c \uc801\uc6a9\ub429\ub2c8\ub2e4."),
                                Map.entry("en",
                                        "Payment is pending approval. It will apply automatically once confirmed."),
                                Map.entry("ja",
                                        "\u304a\u652f\u6255\u3044\u306e\u627f\u8a8d\u5f85\u3061\u3067\u3059\u3002\u5b8c\u4e86\u3059\u308b\u3068\u81ea\u52d5\u7684\u306b\u53cd\u6620\u3055\u308c\u307e\u3059\u3002"),
                                Map.entry("zh",
                                        "\u4ed8\u6b3e\u7b49\u5f85\u786e\u8ba4\u4e2d\uff0c\u786e\u8ba4\u540e\u5c06\u81ea\u52a8\u751f\u6548\u3002"),
                                Map.entry("es",
                                        "Pago pendiente de aprobaci\u00f3n. Se aplicar\u00e1 autom\u00e1ticamente al confirmarse."),
                                Map.entry("fr",
                                        "Paiement en attente de validation. Il sera appliqu\u00e9 automatiquement."),
                                Map.entry("de",
                                        "Zahlung ausstehend. Wird nach Best\u00e4tigung automatisch aktiviert."),
                                Map.entry("pt",
                                        "Pagamento pendente de aprova\u00e7\u00e3o. Ser\u00e1 aplicado automaticamente."),
                                Map.entry("it",
                                        "Pagamento in attesa di conferma. Verr\u00e0 applicato automaticamente."),
                                Map.entry("ru",
                                        "\u041f\u043b\u0430\u0442\u0451\u0436 \u043e\u0436\u0438\u0434\u0430\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u0438 \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438."),
                                Map.entry("vi",
                                        "Thanh to\u00e1n \u0111ang ch\u1edd x\u00e1c nh\u1eadn v\u00e0 s\u1ebd t\u1ef1 \u0111\u1ed9ng k\u00edch ho\u1ea1t."),
                                Map.entry("id",
                                        "Pembayaran menunggu persetujuan dan akan otomatis aktif."))));
                    } else if (purchase.b() == 1) {
                        // Matching uses contains on the full product list, so a purchase that
                        // includes the pass together with other products is still classified as
                        // "inapp".
                        String productType = purchase.a().contains(PASS_PRODUCT_ID) ? "inapp" : "subs";
                        // true is passed as allowFallbackPurchaseId for every purchase handled in
                        // k.
                        processPurchase(purchase, productType, true);
                    }
                }
                break;
            default:
                showMessage(UiUtil.errorMessage(result.a, language));
                break;
        }
    }

    // ========== 구매 처리 ==========

    /**
     * 구매 처리 작업을 executor에 넘긴다.
     */
    public final void processPurchase(Purchase purchase, String productType, boolean allowFallbackPurchaseId) {
        // A shut-down executor would reject execute, so the method returns before building the
        // task.
        if (closed || executor.isShutdown()) {
            return;
        }
        String language = AppUtil.getNativeLanguage(appContext);
        ArrayList<String> productIds = purchase.a();
        // Only the first product ID is used for a purchase that lists several. An empty list
        // yields "", which matches none of the checks below.
        final String productId = productIds.isEmpty() ? "" : productIds.get(0);
        String verifiedProfileId = "";
        if (PLUS_SUBSCRIPTION_YEARLY_PRODUCT_ID.equals(productId)) {
            verifiedProfileId = "yearly";
        } else if ("subs".equals(productType) && PLUS_SUBSCRIPTION_PRODUCT_ID.equals(productId)) {
            verifiedProfileId = obfuscatedProfileId;
        }
        JSONObject purchaseJson = purchase.c;
        // The token is read from the "token" key, falling back to "purchaseToken", and then to ""
        // when neither key exists.
        String purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));

        // Verification runs on the executor, so k returns without waiting for it.
        executor.execute(new PurchaseVerifier(this, productType, productId, verifiedProfileId, purchaseToken, allowFallbackPurchaseId, purchase, language));
    }

    // ========== 결제 시작 ==========

    /**
     * 결제 플로우를 시작한다.
     */
    public final void launchPurchaseFlow(
            Activity activity,
            String productId,
            String language
    ) {
        if (activity.isFinishing() || activity.isDestroyed() || closed) return;
        // A null store or null state does not block the purchase. Only an explicit purchaseBlocked
        // flag stops the flow with a message.
        BillingState settings = settingsProvider != null ? settingsProvider.getState() : null;
        if (settings != null && settings.purchaseBlocked) {
            showMessage(UiUtil.purchaseBlockedMessage(resolveLanguage(language)));
            return;
        }

        // startConnection does not wait for the connection. On a first call while disconnected,
        // connected is still false at the check below, and the flow falls through to the reload
        // branch.
        startConnection();

        m.l_2 targetDetails;
        m.k offer = null;
        // An exact offer-ID match in plusDetails is tried first. Otherwise the yearly or monthly
        // details are used, which also accept their only offer. For example, with productId
        // "yearly" and no "yearly" offer in plusDetails, yearlyDetails is searched. If it holds
        // exactly one offer, that offer is chosen whatever its ID.
        synchronized (lock) {
            if (plusDetails != null) {
                offer = selectOffer(plusDetails, productId, false);
                // targetDetails is set only when an offer was found, so the details and the offer
                // always come from the same object.
                targetDetails = offer != null ? plusDetails : null;
            } else {
                targetDetails = null;
            }
            if (offer == null) {
                m.l_2 fallbackDetails = "yearly".equals(productId) ? yearlyDetails : monthlyDetails;
                offer = selectOffer(fallbackDetails, productId, true);
                if (offer != null) {
                    targetDetails = fallbackDetails;
                }
            }
        }

        // All three conditions must hold. Otherwise the else branch requests details again and
        // asks the user to retry.
        if (connected && targetDetails != null && offer != null) {
            androidx.activity.f_2 builder = new androidx.activity.f_2(8, false);
            builder.c = targetDetails;
            if (targetDetails.a() != null) {
                // Any value taken from targetDetails.a().b is overwritten by the offer token
                // below, so the offer token is what builder.d ends up holding.
                String t = targetDetails.a().b;
                if (t != null) builder.d = t;
            }
            String offerToken = offer.b;
            // An empty offer token throws out of launchPurchaseFlow, because nothing here catches
            // it.
            if (TextUtils.isEmpty(offerToken))
                throw new IllegalArgumentException("offerToken can not be empty");
            builder.d = offerToken;
            if (builder.c == null)
                throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
            List<m.e_2> paramsList = List.of(new m.e_2(builder));

            com.google.android.gms.internal.play_billing.n_2 flowBuilder = new com.google.android.gms.internal.play_billing.n_2(3);
            flowBuilder.e = new e0.f_2();
            flowBuilder.d = new ArrayList<>(paramsList);
            // The account ID is attached only when hashedAccountId returns a non-empty value,
            // meaning a stored ID or a signed-in session.
            String accountId = hashedAccountId();
            if (!accountId.isEmpty()) {
                flowBuilder.c = accountId;
            }
            m.h_2 result = billingClient.d(activity, flowBuilder.a());
            String resolvedLanguage = resolveLanguage(language);
            // The DelayedTask (code 4, with productId) runs only on response code 0, through
            // handleBillingResult.
            handleBillingResult(result, resolvedLanguage, new DelayedTask(this, productId, 4));
        } else {
            // 상품 정보 재조회 트리거 (다음 시도에서 사용)
            queryProductDetails();
            String errorLanguage = resolveLanguage(language);
            showMessage(UiUtil.localize(errorLanguage, Map.ofEntries(
                    Map.entry("ko",
                            "Google Play \uad6c\ub3c5 \uc0c1\ud488\uc744 \ubd88\ub7ec\uc624\ub294 \uc911\uc785\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694."),
                    Map.entry("en",
                            "Loading Google Play subscription plan. Please try again in a moment."),
                    Map.entry("ja",
                            "Google Play\u30b9\u30c8\u30a2\u306e\u30d7\u30e9\u30f3\u3092\u6e96\u5099\u4e2d\u3067\u3059\u3002\u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002"),
                    Map.entry("zh",
                            "\u6b63\u5728\u52a0\u8f7d Google Play \u8ba2\u9605\u65b9\u6848\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"),
                    Map.entry("es",
                            "Cargando el plan de Google Play. Int\u00e9ntalo de nuevo en un momento."),
                    Map.entry("fr",
                            "Chargement de l\u2019abonnement Google Play. R\u00e9essayez dans un instant."),
                    Map.entry("de",
                            "Google Play-Abo wird geladen. Bitte gleich noch einmal versuchen."),
                    Map.entry("pt",
                            "Carregando a assinatura do Google Play. Tente novamente em instantes."),
                    Map.entry("it",
                            "Caricamento abbonamento Google Play in corso. Riprova tra poco."),
                    Map.entry("ru",
                            "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u043f\u043b\u0430\u043d \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 Google Play. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0447\u0443\u0442\u044c \u043f\u043e\u0437\u0436\u0435."),
                    Map.entry("vi",
                            "\u0110ang t\u1ea3i g\u00f3i \u0111\u0103ng k\u00fd Google Play. Vui l\u00f2ng th\u1eed l\u1ea1i sau gi\u00e2y l\u00e1t."),
                    Map.entry("id",
                            "Memuat paket langganan Google Play. Coba lagi sebentar lagi."))));
        }
    }

    /**
     * BillingResult 코드를 처리한다.
     * OK → callback 실행, 취소 → 무시, 이미 소유 → 구매 내역 재조회, 기타 → 에러 메시지.
     */
    public final void handleBillingResult(m.h_2 billingResult, String language, DelayedTask callback) {
        // A null result is ignored without any message.
        if (billingResult == null) return;
        switch (billingResult.a) {
            case 0:
                // On code 0 the callback runs synchronously on the calling thread; it is not
                // posted to mainHandler.
                if (callback != null) callback.run();
                break;
            case 1:
                break;
            case 7:
                // Code 7 re-queries purchases with the notice enabled, the same as the code 7
                // branch in k.
                queryPurchases(true);
                break;
            default:
                showMessage(UiUtil.errorMessage(billingResult.a, language));
                break;
        }
    }

    // ========== 유틸리티 ==========

    /**
     * 기본 구독 상품에서 먼저 오퍼를 찾고, 없으면 연간/월간 상품에서 찾는다.
     */
    public final m.k findProductDetails(String productId) {
        // Uses the same search order as launchPurchaseFlow, but returns only the offer. A null
        // plusDetails needs no special case, because selectOffer returns null for it.
        m.k offer;
        synchronized (lock) {
            offer = selectOffer(plusDetails, productId, false);
            if (offer == null) {
                // Returning inside the synchronized block still releases the lock, so the fallback
                // search also runs under lock.
                return selectOffer("yearly".equals(productId) ? yearlyDetails : monthlyDetails, productId, true);
            }
        }
        return offer;
    }

    public final String getCurrentOfferToken() {
        synchronized (lock) {
            // Returns "" when the pass details, their a(), or its token are missing or empty, so
            // callers never receive null.
            if (passDetails != null && passDetails.a() != null) {
                String token = passDetails.a().a;
                if (token != null && !token.isEmpty()) {
                    return token;
                }
            }
            return "";
        }
    }

    public final void showMessage(String message) {
        // Code 5 selects the DelayedTask behavior that carries the message. Posting to mainHandler
        // lets this be called from any thread.
        DelayedTask callback = new DelayedTask(this, message, 5);
        mainHandler.post(callback);
    }

    public static <T> HashMap<String, T> mapByIds(
            List<String> requestedIds,
            List<T> productList,
            Function<T, String> idExtractor
    ) {
        // Every requested ID becomes a key, mapped to null until a matching product is found, so
        // callers can see which IDs are missing.
        HashMap<String, T> result = new HashMap<>();
        for (String requestedId : requestedIds) {
            result.put(requestedId, null);
        }
        if (productList != null) {
            for (T product : productList) {
                String productId = product != null ? idExtractor.apply(product) : null;
                // Products whose ID was not requested are dropped, and a duplicate ID keeps the
                // last match. For example, requested [a, b] and products with IDs [b, c] give
                // {a=null, b=<product b>}.
                if (productId != null && result.containsKey(productId)) {
                    result.put(productId, product);
                }
            }
        }
        return result;
    }

    /**
     * productId와 같은 오퍼를 고르되, 무료 체험 단계(첫 단계 무료, 마지막 단계 유료)가 있는 오퍼를 우선한다.
     */
    public static m.k selectOffer(
            m.l_2 p,
            String productId,
            boolean allowSingleOfferFallback
    ) {
        // Returns null for null details, or for a null or empty offer list, before the loops run.
        if (p == null || p.h == null || p.h.isEmpty()) return null;
        // offerIds and hasValidPricing run parallel to p.h. A null offer adds a placeholder pair,
        // so that an index found here still addresses the same element of p.h.
        ArrayList<String> offerIds = new ArrayList<>(p.h.size());
        ArrayList<Boolean> hasValidPricing = new ArrayList<>(p.h.size());
        for (Object item : p.h) {
            m.k offer = (m.k) item;
            if (offer == null) {
                offerIds.add("");
                hasValidPricing.add(false);
                continue;
            }
            String id = offer.a != null ? offer.a : "";
            offerIds.add(id);
            ArrayList phases = (ArrayList) offer.c.c;
            // An offer counts as priced when it has at least two phases, the first phase's b is 0,
            // and the last phase's b is greater than 0.
            boolean priced = phases.size() >= 2
                    && ((m.j_2) phases.get(0)).b == 0L
                    && ((m.j_2) phases.get(phases.size() - 1)).b > 0L;
            hasValidPricing.add(priced);
        }
        int bestIndex = -1;
        if (!offerIds.isEmpty()) {
            for (int i = 0; i < offerIds.size(); i++) {
                // productId must be non-null. The first ID match is kept as the fallback, and a
                // later priced match replaces it and stops the search. For example, IDs
                // ["x","plus","plus"] with priced [false,false,true] and productId "plus" give
                // index 1 first, then 2.
                if (productId.equals(offerIds.get(i))) {
                    if (bestIndex == -1) bestIndex = i;
                    if (i < hasValidPricing.size() && Boolean.TRUE.equals(hasValidPricing.get(i))) {
                        bestIndex = i;
                        break;
                    }
                }
            }
            // The single-offer fallback applies only when nothing matched and the list has exactly
            // one entry. That entry can be a null placeholder, in which case null is returned.
            if (bestIndex == -1 && allowSingleOfferFallback && offerIds.size() == 1) {
                bestIndex = 0;
            }
        }
        if (bestIndex >= 0 && bestIndex < p.h.size()) {
            return (m.k) p.h.get(bestIndex);
        }
        return null;
    }

    public static m.o_2 buildProductParams(String productType, List<String> productIds) {
        ArrayList<m.p_2> productList = new ArrayList<>(productIds.size());
        for (String productId : productIds) {
            String type = productType;
            // builder.c holds the product ID and builder.d the type, which is the same for every
            // entry in one call.
            androidx.activity.f_2 builder = new androidx.activity.f_2(9, false);
            builder.c = productId;
            builder.d = type;
            // A type of "first_party" always throws here, because this method never supplies the
            // serialized doc ID that the message asks for.
            if ("first_party".equals(type)) {
                throw new IllegalArgumentException(
                        "Serialized doc id must be provided for first party products.");
            }
            if ((String) builder.c == null) {
                throw new IllegalArgumentException("Product id must be provided.");
            }
            productList.add(new m.p_2(builder));
        }

        m.o_2 paramsBuilder = new m.o_2();
        // An empty productIds list throws, so callers must pass at least one ID.
        if (productList.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }

        HashSet<String> productTypeSet = new HashSet<>();
        for (m.p_2 product : productList) {
            // "play_pass_subs" entries are left out of the type set, so they may be mixed with one
            // other type without tripping the same-type check.
            if (!"play_pass_subs".equals(product.b)) {
                productTypeSet.add(product.b);
            }
        }

        if (productTypeSet.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        } else {
            // If u.j returns null, the method throws. Otherwise the list is copied into a fresh
            // m.o_2, which is what gets returned.
            paramsBuilder.a = u.j(productList);
            if (paramsBuilder.a == null) {
                throw new IllegalArgumentException("Product list must be set to a non empty list.");
            } else {
                m.o_2 queryProductDetailsParams = new m.o_2();
                queryProductDetailsParams.a = paramsBuilder.a;
                return queryProductDetailsParams;
            }
        }
    }

    public static ProductQuery parseSubscriptionPeriod(m.k details) {
        if (details == null) {
            // Null details, no phases, or an empty period in the last phase all produce the same
            // (false, false, 0, "") result.
            return new ProductQuery(false, false, 0, "");
        }
        ArrayList phases = (ArrayList) details.c.c;
        if (phases.isEmpty()) {
            return new ProductQuery(false, false, 0, "");
        }
        m.j_2 finalPhase = (m.j_2) phases.get(phases.size() - 1);
        String billingPeriod = finalPhase.a;
        if (billingPeriod == null || billingPeriod.isEmpty()) {
            return new ProductQuery(false, false, 0, "");
        }
        m.j_2 firstPhase = (m.j_2) phases.get(0);
        // This is the same two-phase test as in selectOffer. Only when it passes is a trial length
        // computed.
        boolean isFreeTrial = phases.size() >= 2
                && firstPhase.b == 0L
                && finalPhase.b > 0L;
        int days = 0;
        if (isFreeTrial) {
            int approximateDays = parseDaysFromIso8601Period(firstPhase.c);
            // A d of 0 or below is treated as 1. For example, a first phase with "P1W" and d 1
            // gives 7 days, so the result is (true, true, 7, billingPeriod).
            int cycleLength = Math.max(1, firstPhase.d);
            days = approximateDays * cycleLength;
        }
        // The second flag is true only when the computed days are positive. An unparsable trial
        // period therefore reports no trial, even though isFreeTrial held.
        return new ProductQuery(true, days > 0, days, billingPeriod);
    }

    /**
     * ISO 8601 기간 문자열을 일수로 변환한다.
     * 예: "P1W" → 7, "P1M" → 30
     */
    private static int parseDaysFromIso8601Period(String period) {
        if (period != null) {
            String upper = period.trim().toUpperCase(Locale.ROOT);
            // The input must be at least three characters: a "P", an integer, and a single unit
            // letter. "PD" is rejected, and "P1Y2M" or "PT1H" fail to parse and give 0.
            if (upper.startsWith("P") && upper.length() >= 3) {
                char unit = upper.charAt(upper.length() - 1);
                try {
                    int count = Integer.parseInt(upper.substring(1, upper.length() - 1));
                    // A zero or negative count, or an unknown unit letter, also gives 0. Months
                    // and years are approximated as 30 and 365 days.
                    if (count > 0) {
                        return switch (unit) {
                            case 'D' -> count;
                            case 'W' -> count * 7;
                            case 'M' -> count * 30;
                            case 'Y' -> count * 365;
                            default -> 0;
                        };
                    }
                } catch (NumberFormatException ignored) {
                    // 잘못된 형식
                }
            }
        }
        return 0;
    }

    public final String hashedAccountId() {
        BillingState stored = settingsProvider != null ? settingsProvider.getState() : null;
        // A non-empty ID from the stored state takes priority, so the session is hashed only when
        // none is stored.
        if (stored != null) {
            String storedId = stored.obfuscatedAccountId;
            if (!storedId.isEmpty()) return storedId;
        }
        Session session = new SessionStore(appContext).getSession();
        // Returns "" when there is no session or the account ID is blank, and launchPurchaseFlow
        // then omits the account ID.
        if (session == null || session.accountId == null || session.accountId.trim().isEmpty()) return "";
        // The prefix is part of the hashed input, so the result differs from a plain SHA-256 of
        // the account ID. The account ID is trimmed first, so surrounding spaces do not change the
        // hash.
        String raw = "telteto_acct:" + session.accountId.trim();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // b & 0xff turns the signed byte into 0–255, so each byte becomes exactly two
                // lowercase hex digits. For example, -1 becomes "ff", and the 32-byte digest gives
                // 64 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ignored) {
            // If SHA-256 is unavailable, the method returns "", just as it does when no account is
            // signed in.
            return "";
        }
    }

    /**
     * 공백이 아닌 언어 값이면 그대로, 아니면 기기 언어를 돌려준다.
     */
    public final String resolveLanguage(String language) {
        if (language != null) {
            int length = language.length();
            int codePoint;
            // The loop steps by code point, so surrogate pairs are checked as single characters.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = language.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    // The original string is returned untrimmed. For example, " ko" stays " ko",
                    // while null, "" or "  " fall through to the device language.
                    return language;
                }
            }
        }
        return AppUtil.getNativeLanguage(appContext);
    }

}
