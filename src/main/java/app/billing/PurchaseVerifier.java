/*
 * Checks one purchase against the backend and acts on the verdict. When a user token exists, it
 * posts the product and token to the verify endpoint, adopts any billing state in the reply, and
 * wraps the outcome in a BillingSnapshot. With no token, or when the request throws, it builds a
 * failure snapshot from the stored state instead. If premium() is false, the method can at most
 * show a message. Otherwise it consumes an in-app purchase or, when eligible, acknowledges a
 * subscription, then posts a MultiActionTask to the owner's main handler.
 */
package app.billing;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import app.actions.MultiActionTask;
import app.callflow.dialog.AppUtil;
import app.callflow.text.UiUtil;

public final class PurchaseVerifier implements Runnable {
    public final BillingManager owner;
    public final String productType;
    public final String productId;
    public final String basePlanId;
    public final String purchaseToken;
    public final boolean showError;
    public final Purchase purchase;
    public final String accountId;

    public PurchaseVerifier(BillingManager owner, String productType, String productId, String basePlanId, String purchaseToken, boolean showError, Purchase purchase, String accountId) {
        this.owner = owner;
        this.productType = productType;
        this.productId = productId;
        this.basePlanId = basePlanId;
        this.purchaseToken = purchaseToken;
        this.showError = showError;
        this.purchase = purchase;
        this.accountId = accountId;
    }

    @Override public final void run() {
        BillingSnapshot parsed;
        boolean networkFailure = false;
        String productId = this.productId;
        BillingManager owner = this.owner;
        Context context = owner.appContext;
        BillingStateStore store = owner.settingsProvider;
        String language = AppUtil.getNativeLanguage(context);
        String userToken = BillingApi.loadUserToken(context);
        // Identity means only a non-empty token; an empty one skips the request entirely and
        // produces the MISSING_IDENTITY snapshot.
        boolean hasIdentity = !userToken.isEmpty();
        String productType = this.productType;
        String purchaseToken = this.purchaseToken;
        if (hasIdentity) {
            HttpResponse response;
            String identity;
            String reason;
            FetchResult requestResult;
            JSONObject root;
            try {
                // A null basePlanId is sent as an empty string, so the body always carries all
                // five keys, including the timezone offset from BillingApi.
                root = new JSONObject()
                        .put("productType", productType)
                        .put("productId", productId)
                        .put("basePlanId", basePlanId == null ? "" : basePlanId)
                        .put("purchaseToken", purchaseToken)
                        .put("tzOffsetMinutes", BillingApi.getTimezoneOffsetMinutes());
                // The result carries its own user token, which may differ from the one sent. That
                // returned identity is the one passed to handleAuthFailure and commitIdentity.
                requestResult = BillingApi.requestWithGuestRetry(context, "POST", "/api/billing/verify-purchase", userToken, root.toString());
                response = requestResult.response();
                identity = requestResult.userToken();
                root = response.body();
                BillingApi.handleAuthFailure(context, identity, response.statusCode(), root);
                // Starts from the stored state. A "billing" object in the reply replaces it, but
                // if commitIdentity returns false the reply's state is dropped and
                // store.getState() is used instead.
                BillingState state = store != null ? store.getState() : BillingState.defaultState();
                if (root.optJSONObject("billing") != null) {
                    state = BillingState.fromJson(root.optJSONObject("billing"));
                    if (store != null && !BillingApi.commitIdentity(context, store, state, identity)) {
                        state = store.getState();
                    }
                }
                // Success needs both HTTP 200 and "ok": true in the body; either one alone counts
                // as a failure.
                boolean ok = response.statusCode() == 200 && root.optBoolean("ok", false);
                reason = BillingApi.errorCode(root);
                boolean alreadyProcessed = root.optBoolean("alreadyProcessed", false);
                boolean shouldAcknowledge = root.optBoolean("shouldAcknowledge", false);
                boolean shouldConsume = root.optBoolean("shouldConsume", false);
                // A successful reply carries an empty message. Otherwise pickMessage chooses among
                // the error code, the server text (an explicit JSON null counts as empty) and a
                // localized fallback.
                String message = ok
                        ? ""
                        : BillingApi.pickMessage(
                        language,
                        reason,
                        root.isNull("message") ? "" : root.optString("message", ""),
                        UiUtil.verifyFailedMessage(language));
                parsed = new BillingSnapshot(ok, alreadyProcessed, shouldAcknowledge, shouldConsume, reason, message, state);
            } catch (Exception e2) {
                parsed = null;
                networkFailure = true;
            }
        } else {
            BillingState state = store != null ? store.getState() : BillingState.defaultState();
            parsed = new BillingSnapshot(false, false, false, false, "MISSING_IDENTITY", UiUtil.identityMessage(language), state);
        }
        // Runs after both branches, so a request that threw swaps its null snapshot for a
        // NETWORK_ERROR one built from the stored state. From here on, result is never null.
        if (networkFailure) {
            BillingState state = store != null ? store.getState() : BillingState.defaultState();
            parsed = new BillingSnapshot(false, false, false, false, "NETWORK_ERROR", UiUtil.networkErrorMessage(language), state);
        }
        BillingSnapshot result = parsed;
        if (!result.premium()) {
            // The message is shown only when showError is set and orderId() is non-empty.
            if (showError && result.orderId() != null && !result.orderId().isEmpty()) owner.showMessage(result.orderId());
        } else {
            // In-app products are always consumed. Subscriptions are acknowledged only when
            // expired() is true and the purchase's "acknowledged" entry is explicitly false; a
            // missing entry reads as true and skips the call.
            if ("inapp".equals(productType)) owner.consume(purchaseToken, true);
            else if (
                    "subs".equals(productType)
                            && result.expired()
                            && !purchase.c.optBoolean("acknowledged", true)
            )
                owner.acknowledge(purchaseToken, true);
            // Runs for every premium() result, after any consume or acknowledge call; kind 2
            // selects the MultiActionTask action.
            owner.mainHandler.post(
                    new MultiActionTask(owner, result, showError, productType, accountId, 2));
        }
    }
}
