/*
 * Background job that claims a review-completion bonus from the billing server and hands the
 * outcome back to the UI thread. It first waits up to 10 seconds for an optional future to produce
 * a TimestampedKey. It then sleeps until that key's timestamp, capped at 5 seconds, before sending
 * the request. Every path, including a missing user token or any exception during the request,
 * ends with a BillingStatus. That status is posted to the UI thread in a ReviewResultTask,
 * together with the ticket, row, scenario and language pair this task was built with.
 */
package app.actions;

import android.content.Context;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.telteto.app.MainActivity;

import app.billing.BillingApi;
import app.billing.BillingState;
import app.billing.BillingStateStore;
import app.billing.BillingStatus;
import app.billing.FetchResult;
import app.billing.HttpResponse;
import app.callflow.dialog.AppUtil;
import app.callflow.state.LanguagePair;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public final class BonusFetchTask implements Runnable
{
    public final MainActivity activity;
    public final Future reviewFuture;
    public final int completedCards;
    public final String ticket;
    public final LinearLayout container;
    public final Scenario pendingAction;
    public final LanguagePair onDone;

    public BonusFetchTask(MainActivity ac, Future f, int completed, String tk, LinearLayout row, Scenario sc, LanguagePair lp)
    {
        this.activity = ac;
        this.reviewFuture = f;
        this.completedCards = completed;
        this.ticket = tk;
        this.container = row;
        this.pendingAction = sc;
        this.onDone = lp;
    }

    @Override
    public final void run()
    {
        // This stays null when there is no future or when get fails, times out or is cancelled.
        // The request then goes out with an empty review ticket and without the wait below.
        TimestampedKey reviewTicket = null;
        if (this.reviewFuture != null)
        {
            try
            {
                reviewTicket = (TimestampedKey)this.reviewFuture.get(10000L, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored so the thread's owner can still see the
                // interruption; the task itself carries on.
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException e)
            {
            }
            catch (TimeoutException e)
            {
            }
            catch (CancellationException e)
            {
            }
        }

        if (reviewTicket != null)
        {
            // timestamp is on the elapsedRealtime clock and the wait is capped at 5 s. For example,
            // 7000 ms ahead sleeps 5000 ms, while a past timestamp gives a negative value and no
            // sleep.
            long requiredWait = Math.min(5000L, reviewTicket.timestamp - SystemClock.elapsedRealtime());
            if (requiredWait > 0L)
            {
                try
                {
                    Thread.sleep(requiredWait);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        BillingStatus nextAction;
        Context applicationContext = this.activity.getApplicationContext();
        String message = "";
        // A null label is turned into an empty string when the payload is built.
        String reviewTicketStr = reviewTicket != null ? reviewTicket.label : "";
        BillingStateStore billingStore = this.activity.billingStore;
        String nativeLanguage = AppUtil.getNativeLanguage(applicationContext);
        String userToken = BillingApi.loadUserToken(applicationContext);
        // Without a stored user token no request is made. The status carries MISSING_IDENTITY and
        // the store's current state, or the default state when there is no store.
        if (userToken.isEmpty())
        {
            BillingState currentState = billingStore != null ? billingStore.getState() : BillingState.defaultState();
            nextAction = new BillingStatus(false, false, "MISSING_IDENTITY", UiUtil.identityMessage(nativeLanguage), currentState);
        }
        else
        {
            try
            {
                // completedCards is clamped at zero, so a count of -2 is sent as 0.
                JSONObject jsonPayload = new JSONObject().put("reason", "review_completed").put("reviewTicket", reviewTicketStr == null ? "" : reviewTicketStr)
                        .put("completedCards", Math.max(0, this.completedCards)).put("tzOffsetMinutes", BillingApi.getTimezoneOffsetMinutes());
                FetchResult fetchResult = BillingApi.requestWithGuestRetry(applicationContext, "POST", "/api/billing/bonus", userToken, jsonPayload.toString());
                HttpResponse response = fetchResult.response();
                String resultToken = fetchResult.userToken();
                int statusCode = response.statusCode();
                JSONObject body = response.body();
                // Auth failures are handled from the raw status and body before any billing state
                // is read, whatever the status code.
                BillingApi.handleAuthFailure(applicationContext, resultToken, statusCode, body);
                BillingState nextBilling = billingStore != null ? billingStore.getState() : BillingState.defaultState();
                // A billing object in the body overrides the stored state. If commitIdentity
                // rejects it, the store's current state is used instead, so with a store present
                // the status does not carry a state the store refused.
                if (body.optJSONObject("billing") != null)
                {
                    nextBilling = BillingState.fromJson(body.optJSONObject("billing"));
                    if (billingStore != null && !BillingApi.commitIdentity(applicationContext, billingStore, nextBilling, resultToken))
                    {
                        nextBilling = billingStore.getState();
                    }
                }

                // ok needs both HTTP 200 and ok true in the body, and granted also needs ok. A 200
                // with granted true but ok false therefore counts as neither. When granted, the
                // message stays empty.
                boolean ok = response.statusCode() == 200 && body.optBoolean("ok", false);
                boolean granted = ok && body.optBoolean("granted", false);
                String errorCode = BillingApi.errorCode(body);
                if (!granted)
                {
                    if (ok)
                    {
                        message = UiUtil.bonusNotGrantedMessage(nativeLanguage);
                    }
                    else
                    {
                        // The server message is used only when present and not JSON null.
                        // pickMessage falls back to the network error text.
                        if (!body.isNull("message"))
                        {
                            message = body.optString("message", "");
                        }
                        message = BillingApi.pickMessage(nativeLanguage, errorCode, message, UiUtil.networkErrorMessage(nativeLanguage));
                    }
                }

                nextAction = new BillingStatus(ok, granted, errorCode, message, nextBilling);
            }
            catch (Exception e)
            {
                BillingState currentState = billingStore != null ? billingStore.getState() : BillingState.defaultState();
                nextAction = new BillingStatus(false, false, "NETWORK_ERROR", UiUtil.networkErrorMessage(nativeLanguage), currentState);
            }

        }

        MainActivity activity = this.activity;
        String ticket = this.ticket;
        LinearLayout row = this.container;
        Scenario scenario = this.pendingAction;
        LanguagePair langPair = this.onDone;
        // ReviewResultTask shows this result on the UI thread and decides whether to leave the
        // review screen.
        activity.runOnUiThread(new ReviewResultTask(activity, nextAction, ticket, row, scenario, langPair));
    }
}
