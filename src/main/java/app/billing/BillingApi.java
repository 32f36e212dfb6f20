/*
 * Talks to the billing backend and builds the cards that list subscription options. Every call
 * goes through request, which sends JSON to the first configured backend and always returns a
 * parsed body. requestWithGuestRetry wraps request so that, if the server demands it, a freshly
 * issued guest token is swapped in once. fetchStatus ties these together: it resolves the current
 * token, queries status, clears the session on certain 401 codes, and saves returned billing state
 * only through commitIdentity. LOCK serialises guest-token issuance across threads.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteto.app.MainActivity;
import com.telteto.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import app.actions.MiscUtil;
import app.callflow.dialog.AppUtil;
import app.callflow.text.SessionStore;
import app.callflow.text.UiUtil;
import app.core.TaskHolder;
import ui.RunnableClickListener;

public abstract class BillingApi {

    /**
     * Held for the whole of obtainGuestToken so concurrent callers issue guest tokens one at a
     * time. A caller that waited then finds the newly stored token and reuses it.
     */
    public static final Object LOCK = new Object();
    public static final ProductQuery EMPTY = new ProductQuery(false, false, 0, "");

    /**
     * Appends one card to parent. The card holds a header row with the title and an optional
     * price, then a description, and, only when action is non-null, a full-width 46dp button that
     * runs action. Featured cards get a 2-wide accent stroke, a sparkle icon and a filled accent
     * button; others get a 1-wide neutral outline. priceLabel must not be null because isEmpty is
     * called on it.
     */
    public static void addCard(
        MainActivity activity,
        LinearLayout parent,
        boolean featured,
        String title,
        String priceLabel,
        String description,
        String actionLabel,
        Runnable action
    ) {
        LinearLayout card = MiscUtil.createLayout(activity, LinearLayout.VERTICAL);
        int pad = UiUtil.dp(activity, 15);
        card.setPadding(pad, UiUtil.dp(activity, 14), pad, UiUtil.dp(activity, 14));
        card.setBackground(UiUtil.strokedBackground(activity, -1, featured ? -14326805 : -1709845, featured ? 2 : 1, 16, false));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.bottomMargin = UiUtil.dp(activity, 10);
        parent.addView(card, cardParams);
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        // Gravity 16 is CENTER_VERTICAL, so title and price line up vertically.
        header.setGravity(16);
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));
        TextView titleLabel = createLabel(activity, header, 15.0f, -15130840, true);
        // Zero width with weight 1 lets the title take the space left after the price, which
        // pushes the price to the end of the row.
        titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        titleLabel.setText(title);
        if (featured) {
            UiUtil.setStartDrawable(titleLabel, R.drawable.telteto_sparkle, 15, -14326805, 6);
        }
        if (!priceLabel.isEmpty()) {
            TextView priceView = createLabel(activity, header, 14.0f, featured ? -14326805 : -15130840, true);
            priceView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            priceView.setText(priceLabel);
        }
        TextView descriptionView = createLabel(activity, card, 12.5f, -11642520, false);
        // Bottom padding is 12dp only when a button follows, so a card without a button ends right
        // after its text.
        descriptionView.setPadding(0, UiUtil.dp(activity, 6), 0, UiUtil.dp(activity, action != null ? 12 : 0));
        descriptionView.setText(description);
        if (action == null) {
            return;
        }
        Button button = createButton(activity, featured ? -14326805 : -723208, featured ? -1 : -15130840, actionLabel, featured);
        button.setOnClickListener(new RunnableClickListener(action, 1));
        card.addView(button, new LinearLayout.LayoutParams(-1, UiUtil.dp(activity, 46)));
    }

    /**
     * Builds a bold 14sp button that keeps its label's case. Clearing the state list animator
     * removes the default elevation animation on press.
     */
    public static Button createButton(MainActivity activity, int background, int textColor, String label, boolean featured) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setText(label);
        button.setTextSize(2, 14.0f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(textColor);
        button.setBackground(UiUtil.roundedBackground(activity, background, 14, featured));
        return button;
    }

    /**
     * Creates a full-width, wrap-height label that is already added to parent, with its size in sp
     * (unit 2) and 3dp extra line spacing. Callers may replace its layout params afterwards, as
     * addCard does.
     */
    public static TextView createLabel(MainActivity activity, LinearLayout parent, float textSize, int textColor, boolean bold) {
        TextView label = new TextView(activity);
        label.setTextSize(2, textSize);
        label.setTextColor(textColor);
        if (bold) {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        label.setLineSpacing(UiUtil.dp(activity, 3), 1.0f);
        parent.addView(label, new LinearLayout.LayoutParams(-1, -2));
        return label;
    }

    /**
     * Returns exactly one URL. If normalizeUrl yields null, the raw default is used, so List.of
     * never receives null.
     */
    public static List getBackendUrls() {
        String url = TaskHolder.normalizeUrl("https://backend.example");
        return List.of(url != null ? url : "https://backend.example");
    }

    /**
     * Clears the stored session only when all of these hold: the status is 401, the token starts
     * with the prefix tested here, and the body code is SESSION_EXPIRED or INVALID_SESSION_TOKEN.
     * Tokens without that prefix never clear the session. userToken must be non-null.
     */
    public static void handleAuthFailure(Context context, String userToken, int statusCode, JSONObject json) {
        if (context == null || !userToken.startsWith("wkj_ses_") || statusCode != 401) {
            return;
        }
        String errorCode = json != null ? errorCode(json) : "";
        if ("SESSION_EXPIRED".equals(errorCode) || "INVALID_SESSION_TOKEN".equals(errorCode)) {
            new SessionStore(context).clearSession();
        }
    }

    /**
     * Sends one request and returns the status with the parsed JSON. Redirects are not followed,
     * and the timeouts are 3s to connect and 6s to read. The token header is set only for a
     * non-empty token, and a null requestBody sends no body. The connection is disconnected on
     * every path, and network errors propagate as IOException.
     */
    public static HttpResponse request(String method, String path, String userToken, String requestBody) throws IOException {
        List backends = getBackendUrls();
        // Reported as ConnectException so callers handle it like any network failure; fetchStatus
        // turns it into NETWORK_ERROR.
        if (backends.size() <= 0) {
            throw new ConnectException("No billing backend configured");
        }
        URL url = new URL(app.util.TextUtil.concat((String) backends.get(0), path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(6000);
            if (!userToken.isEmpty()) {
                connection.setRequestProperty("X-Telteto-User", userToken);
            }
            if (requestBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above read the error stream so error responses still yield their
            // JSON code. If that stream is null, readBody supplies an empty object.
            String responseBody = readBody(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // An empty or malformed body is treated as an empty JSON object.
            JSONObject body;
            if (responseBody == null) {
                body = new JSONObject();
            } else {
                String trimmedBody = responseBody.trim();
                if (trimmedBody.isEmpty()) {
                    body = new JSONObject();
                } else {
                    try {
                        body = new JSONObject(trimmedBody);
                    } catch (Exception e) {
                        body = new JSONObject();
                    }
                }
            }
            return new HttpResponse(statusCode, body);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Example: a request answered with 401 and code GUEST_TOKEN_ISSUANCE_REQUIRED calls
     * obtainGuestToken. If that returns a non-empty token different from the one sent, the request
     * is repeated once with it, and FetchResult carries the new token. Otherwise the first
     * response is returned with the original token. The retried response is not inspected again,
     * so at most one retry happens.
     */
    public static FetchResult requestWithGuestRetry(Context context, String method, String path, String userToken, String requestBody) throws IOException {
        HttpResponse response = request(method, path, userToken, requestBody);
        String effectiveUserToken = userToken;
        // Retry once with a freshly issued guest token when the backend asks for one.
        if (response.statusCode() == 401 && "GUEST_TOKEN_ISSUANCE_REQUIRED".equals(errorCode(response.body()))) {
            String newToken = obtainGuestToken(context, userToken);
            if (!newToken.isEmpty() && !newToken.equals(userToken)) {
                effectiveUserToken = newToken;
                response = request(method, path, effectiveUserToken, requestBody);
            }
        }
        return new FetchResult(response, effectiveUserToken);
    }

    /**
     * Requests billing status with the device's UTC offset and turns the outcome into an
     * AccessCheck. Access is allowed only on HTTP 200 with ok true. Any exception becomes
     * NETWORK_ERROR with the stored or default state. Returned billing state is stored only if
     * commitIdentity confirms the token is still active; otherwise IDENTITY_CHANGED is returned
     * with the previously stored state. A null stateStore skips storage and uses
     * BillingState.defaultState().
     */
    public static AccessCheck fetchStatus(Context context, BillingStateStore stateStore) {
        String language = AppUtil.getNativeLanguage(context);
        String userToken = loadUserToken(context);
        // With an empty token no request is made.
        if (userToken.isEmpty()) {
            BillingState cached = stateStore != null ? stateStore.getState() : BillingState.defaultState();
            return new AccessCheck(false, "MISSING_IDENTITY", UiUtil.identityMessage(language), cached);
        }
        String path = "/api/billing/status?tzOffsetMinutes=" + getTimezoneOffsetMinutes();
        try {
            FetchResult fetchResult = requestWithGuestRetry(context, "GET", path, userToken, null);
            HttpResponse response = fetchResult.response();
            int statusCode = response.statusCode();
            String currentUserToken = fetchResult.userToken();
            JSONObject json = response.body();
            // Uses the token that was actually sent, which may be a newly issued guest token.
            handleAuthFailure(context, currentUserToken, statusCode, json);
            boolean allowed = statusCode == 200 && json.optBoolean("ok", false);
            String code = errorCode(json);
            // isNull is checked first because Android's optString renders a JSON null as the text
            // "null".
            String detail = allowed ? "" : pickMessage(language, code, json.isNull("message") ? "" : json.optString("message", ""), UiUtil.fallbackMessage(language));
            JSONObject billing = json.optJSONObject("billing");
            if (billing != null) {
                BillingState newState = BillingState.fromJson(billing);
                if (stateStore != null && !commitIdentity(context, stateStore, newState, currentUserToken)) {
                    return new AccessCheck(false, "IDENTITY_CHANGED", "", stateStore.getState());
                }
                return new AccessCheck(allowed, code, detail, newState);
            }
            // Without a billing object, access is denied even on 200 with ok true, and the stored
            // or default state is reported.
            BillingState defaultState = stateStore != null ? stateStore.getState() : BillingState.defaultState();
            return new AccessCheck(false, code, detail, defaultState);
        } catch (Exception e) {
            BillingState defaultState2 = stateStore != null ? stateStore.getState() : BillingState.defaultState();
            return new AccessCheck(false, "NETWORK_ERROR", UiUtil.networkErrorMessage(language), defaultState2);
        }
    }

    /**
     * Includes daylight saving at the current instant, e.g. UTC+05:30 gives 330 and UTC-08:00
     * gives -480.
     */
    public static int getTimezoneOffsetMinutes() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * Order of preference: a locally cached message for the code, then the trimmed server message
     * if it has text, then fallback. Example: with no cached text, "  Try later " gives "Try
     * later", and a whitespace-only message gives fallback.
     */
    public static String pickMessage(String language, String code, String serverMessage, String fallback) {
        String cached = UiUtil.cachedMessage(language, code);
        if (cached != null) {
            return cached;
        }
        return serverMessage != null && !serverMessage.trim().isEmpty() ? serverMessage.trim() : fallback;
    }

    /**
     * Opens the store's subscription page for this app's package. Runtime failures, such as no
     * activity handling VIEW, are swallowed so the caller is not interrupted.
     */
    public static void openSubscriptions(MainActivity activity) {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName());
            activity.startActivity(new Intent("android.intent.action.VIEW", uri));
        } catch (RuntimeException e) {
        }
    }

    /**
     * Decodes UTF-8 and joins lines without separators, which leaves JSON meaning intact because
     * line breaks there are only whitespace. Try-with-resources closes the stream. A null stream
     * yields "{}".
     */
    public static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "{}";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    builder.append(line);
                } else {
                    return builder.toString();
                }
            }
        }
    }

    /**
     * Returns a usable guest token, or an empty string. First it reuses a valid stored token
     * unless it equals the one just rejected. Otherwise it POSTs an empty JSON object with no user
     * header, and on 200 with ok true it persists and returns the issued token. A network failure,
     * any other reply or an invalid token all give an empty string.
     */
    public static String obtainGuestToken(Context context, String affectedUserToken) {
        if (context == null) {
            return "";
        }
        String affectedToken = affectedUserToken == null ? "" : affectedUserToken.trim();
        synchronized (LOCK) {
            TokenStore tokenStore = new TokenStore(context);
            String storedToken;
            // TokenStore.LOCK is nested inside LOCK. While holding it, the read value is also
            // cached in the store's token field when valid.
            synchronized (TokenStore.LOCK) {
                storedToken = tokenStore.readToken();
                if (TokenStore.isValidToken(storedToken)) {
                    tokenStore.token = storedToken;
                }
            }
            String normalizedStored = storedToken == null ? "" : storedToken.trim();
            // A stored token other than the rejected one can be reused without asking the backend.
            if (TokenStore.isValidToken(normalizedStored) && !normalizedStored.equals(affectedToken)) {
                return normalizedStored;
            }
            String issuedToken = "";
            try {
                HttpResponse response = request("POST", "/api/billing/guest-token", "", "{}");
                JSONObject json = response.body();
                if (response.statusCode() == 200 && json.optBoolean("ok", false)) {
                    issuedToken = json.optString("userToken", "").trim();
                }
            } catch (Exception e) {
            }
            String normalizedIssued = issuedToken == null ? "" : issuedToken.trim();
            // Only a token passing isValidToken is persisted and returned.
            if (!TokenStore.isValidToken(normalizedIssued)) {
                return "";
            }
            TokenStore issuedStore = new TokenStore(context);
            if (TokenStore.isValidToken(normalizedIssued)) {
                String presentedToken = normalizedIssued.trim();
                // Storage and the in-memory field are updated together under TokenStore.LOCK.
                synchronized (TokenStore.LOCK) {
                    issuedStore.writeToken(presentedToken);
                    issuedStore.token = presentedToken;
                }
            }
            return normalizedIssued;
        }
    }

    /**
     * A session token takes precedence; without one, the token comes from getOrCreateToken.
     */
    public static String loadUserToken(Context context) {
        if (context == null) {
            return "";
        }
        String sessionToken = new SessionStore(context).getSessionToken();
        if (!sessionToken.isEmpty()) {
            return sessionToken;
        }
        return new TokenStore(context).getOrCreateToken();
    }

    /**
     * Under BillingStateStore.LOCK, finds the active identity (the session token, else the stored
     * token, read without creating one). It writes nextState to storage and cache only if that
     * identity equals expectedToken after trimming. Example: state fetched with guest token A
     * after a login set session S; since S differs from A, it is discarded and false is returned.
     * Also false for a null context or store, or an empty expected token.
     */
    public static boolean commitIdentity(Context context, BillingStateStore stateStore, BillingState nextState, String expectedToken) {
        if (context == null || stateStore == null) {
            return false;
        }
        synchronized (BillingStateStore.LOCK) {
            String currentToken = new SessionStore(context).getSessionToken();
            if (currentToken.isEmpty()) {
                TokenStore tokenStore = new TokenStore(context);
                synchronized (TokenStore.LOCK) {
                    currentToken = tokenStore.readToken();
                    if (TokenStore.isValidToken(currentToken)) {
                        tokenStore.token = currentToken;
                    }
                }
            }
            String normalizedExpected = expectedToken.trim();
            String normalizedCurrent = currentToken != null ? currentToken.trim() : "";
            // Only store the state if the identity that fetched it is still the active one.
            if (normalizedExpected.isEmpty() || !normalizedExpected.equals(normalizedCurrent)) {
                return false;
            }
            stateStore.writeState(nextState);
            stateStore.cachedState = nextState;
        }
        return true;
    }

    /**
     * Gives an empty string for a missing or JSON-null code, never the text "null".
     */
    public static String errorCode(JSONObject json) {
        return json.isNull("code") ? "" : json.optString("code", "");
    }
}
