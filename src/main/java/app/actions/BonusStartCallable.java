/*
 * Starts a bonus on the billing server for the signed-in user and turns the reply into a deadline
 * key, or null when no bonus can start. call() reads the stored user token and a snapshot of the
 * billing state, then POSTs the timezone offset to the bonus start endpoint. Any billing object in
 * the reply is committed through the activity's billingStore. An empty token, a failed request or
 * a negative reply all end in null. Callers must therefore handle a null result.
 */
package app.actions;

import android.content.Context;
import android.os.SystemClock;

import com.telteto.app.MainActivity;

import app.billing.BillingApi;
import app.billing.BillingState;
import app.billing.BillingStateStore;
import app.billing.FetchResult;
import app.billing.HttpResponse;
import app.billing.Purchase2;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class BonusStartCallable implements Callable<Object> {
    public final MainActivity activity;

    public BonusStartCallable(MainActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final Object call() {
        MainActivity activity2 = this.activity;
        Context appContext = activity2.getApplicationContext();
        BillingStateStore billingStateStore = activity2.billingStore;
        String token = BillingApi.loadUserToken(appContext);
        // The snapshot taken here is what every failure path reports, so a failed request never
        // changes the billing state that is handed back.
        BillingState currentBillingState = billingStateStore != null ? billingStateStore.getState() : BillingState.defaultState();
        Purchase2 purchase2;
        // With no stored token there is no identity to send, so no request is made and the invalid
        // result makes call() return null.
        if (token.isEmpty()) {
            purchase2 = new Purchase2(false, "", 0L, currentBillingState);
        } else {
            try {
                FetchResult fetchResult = BillingApi.requestWithGuestRetry(appContext, "POST", "/api/billing/bonus/start", token, new JSONObject().put("tzOffsetMinutes", BillingApi.getTimezoneOffsetMinutes()).toString());
                HttpResponse response = fetchResult.response();
                int status = response.statusCode();
                String responseToken = fetchResult.userToken();
                JSONObject responseJson = response.body();
                // Runs before the body is used, with the token from the fetch result rather than
                // the one loaded above.
                BillingApi.handleAuthFailure(appContext, responseToken, status, responseJson);
                BillingState nextBillingState;
                if (responseJson.optJSONObject("billing") != null) {
                    BillingState parsedBillingState = BillingState.fromJson(responseJson.optJSONObject("billing"));
                    // With no store the parsed state is used as is. Otherwise it is used only if
                    // commitIdentity accepts it; on refusal the store is read again, not the
                    // earlier snapshot.
                    nextBillingState = billingStateStore == null || BillingApi.commitIdentity(appContext, billingStateStore, parsedBillingState, responseToken) ? parsedBillingState : billingStateStore.getState();
                } else {
                    nextBillingState = currentBillingState;
                }
                // Both conditions are needed. For example, a 200 reply without an "ok" field
                // counts as not ok, because optBoolean falls back to false.
                boolean ok = status == 200 && responseJson.optBoolean("ok", false);
                // The isNull check keeps a JSON null from being turned into text. A reply that is
                // not ok always gets an empty ticket, and a blank ticket makes call() return null.
                String ticket = ok && !responseJson.isNull("reviewTicket") ? responseJson.optString("reviewTicket", "") : "";
                // A missing minDwellMs falls back to 3000, and negatives are clamped, so -500
                // becomes 0.
                purchase2 = new Purchase2(ok, ticket, Math.max(0L, responseJson.optLong("minDwellMs", 3000L)), nextBillingState);
            } catch (Exception e) {
                purchase2 = new Purchase2(false, "", 0L, currentBillingState);
            }
        }
        if (purchase2.valid() && !MainActivity.isBlank(purchase2.token())) {
            // elapsedRealtime is the monotonic time since boot, so the deadline does not move if
            // the wall clock changes.
            return new TimestampedKey(SystemClock.elapsedRealtime() + purchase2.expiresAt(), purchase2.token());
        }
        return null;
    }
}
