// Backend stand-in, sign-in and account: stands in for the backend's PKCE sign-in (start, the
// code exchange that issues a session token), logout and account deletion, and for the Google or
// Apple sign-in page, which is not rebuilt: its authorize step signs the learner in as the given
// login_hint (or learner@example.com) and redirects back into the app with a code.
package stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public final class Auth {
    /** Where the sign-in ends: the app's redirect, carrying code and state. */
    public static final String APP_REDIRECT = "telteto://auth/callback";
    public static final String DEFAULT_LOGIN = "learner@example.com";
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    /** A started sign-in (by request id) or an issued code (by code). */
    private static final class Pending {
        final String provider;
        final String challenge;
        final String state;
        final String redirect;
        final long createdAtMs = System.currentTimeMillis();
        String email = "";

        Pending(String provider, String challenge, String state, String redirect) {
            this.provider = provider;
            this.challenge = challenge;
            this.state = state;
            this.redirect = redirect;
        }
    }

    private final Backend backend;
    private final Map<String, Pending> started = new HashMap<>();
    private final Map<String, Pending> codes = new HashMap<>();
    /** "provider:email" to the account it signs in to. */
    private final Map<String, Accounts.Account> identities = new HashMap<>();
    private final Map<Accounts.Account, String[]> profiles = new HashMap<>();

    Auth(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/api/auth/start", this::start);
        backend.route("GET", "/oauth/authorize", this::authorize);
        backend.route("POST", "/api/auth/exchange", this::exchange);
        backend.route("POST", "/api/auth/logout", call -> withSession(call, account -> {
            backend.accounts.unbind(call.bearer);
            return Backend.Reply.json(200, Backend.obj("ok", true));
        }));
        backend.route("DELETE", "/api/account", call -> withSession(call, this::delete));
    }

    /** Runs the route for the signed-in account of the Bearer session token, or answers 401. */
    public Backend.Reply withSession(Backend.Call call, Accounts.AccountRoute route) throws Exception {
        Accounts.Account account = backend.accounts.find(call.bearer);
        if (account == null || !account.authenticated) {
            return Backend.Reply.error(401, call.bearer.startsWith("wkj_ses_") ? "INVALID_SESSION_TOKEN" : "AUTH_REQUIRED");
        }
        synchronized (account) {
            return route.handle(account);
        }
    }

    /** The app's sign-in page: keeps the PKCE challenge and sends the browser to the provider. */
    private synchronized Backend.Reply start(Backend.Call call) throws Exception {
        String provider = call.query.getValue("provider");
        String challenge = call.query.getValue("code_challenge");
        String redirect = call.query.getValue("redirect_uri");
        if (!"google".equals(provider) && !"apple".equals(provider) || challenge == null || challenge.isEmpty()
                || !"S256".equals(call.query.getValue("code_challenge_method"))) {
            return Backend.Reply.error(400, "INVALID_REQUEST");
        }
        String request = backend.newToken("req_");
        String state = call.query.getValue("state");
        started.put(request, new Pending(provider, challenge, state == null ? "" : state,
                redirect == null || redirect.isEmpty() ? APP_REDIRECT : redirect));
        String hint = call.query.getValue("login_hint");
        return Backend.Reply.redirect("https://auth.example/oauth/authorize?request=" + request
                + (hint == null ? "" : "&login_hint=" + URLEncoder.encode(hint, StandardCharsets.UTF_8)));
    }

    /** The provider's authorize step: the learner is signed in, and a one-time code goes to the app. */
    private synchronized Backend.Reply authorize(Backend.Call call) {
        Pending pending = started.remove(String.valueOf(call.query.getValue("request")));
        if (pending == null) {
            return Backend.Reply.error(400, "INVALID_REQUEST");
        }
        String hint = call.query.getValue("login_hint");
        pending.email = hint == null || hint.trim().isEmpty() ? DEFAULT_LOGIN : hint.trim().toLowerCase();
        String code = backend.newToken("code_");
        codes.put(code, pending);
        return Backend.Reply.redirect(pending.redirect + (pending.redirect.contains("?") ? "&" : "?") + "code="
                + code + "&state=" + URLEncoder.encode(pending.state, StandardCharsets.UTF_8));
    }

    /** Trades a code and its PKCE verifier for a session token of the signed-in account. */
    private Backend.Reply exchange(Backend.Call call) throws Exception {
        JSONObject body = call.json();
        Pending pending;
        Accounts.Account account;
        String token = backend.newToken("wkj_ses_");
        synchronized (this) {
            pending = codes.remove(body.optString("authCode"));
            if (pending == null || System.currentTimeMillis() - pending.createdAtMs > CODE_LIFETIME_MS) {
                return Backend.Reply.error(400, "INVALID_AUTH_CODE");
            }
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(body.optString("codeVerifier").getBytes(StandardCharsets.US_ASCII));
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(pending.challenge)) {
                return Backend.Reply.error(400, "PKCE_MISMATCH");
            }
            account = identities.get(pending.provider + ":" + pending.email);
            if (account == null) {
                account = new Accounts.Account(backend.newToken("acc_"));
                account.authenticated = true;
                identities.put(pending.provider + ":" + pending.email, account);
                profiles.put(account, new String[] {pending.provider, pending.email});
            }
        }
        Accounts.Account guest = backend.accounts.find(body.optString("guestUserToken", call.user));
        if (guest != null && guest != account && !guest.authenticated) {
            link(guest, account);
        }
        backend.accounts.bind(token, account);
        String email = pending.email;
        synchronized (account) {
            return Backend.Reply.json(200, Backend.obj("ok", true,
                    "session", Backend.obj("sessionToken", token, "accountId", account.id, "provider", pending.provider,
                            "email", email, "displayName", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'))),
                    "billing", account.billing()));
        }
    }

    /**
     * The guest's day and purchases move to the account it signs in to: signing in neither gives
     * back a free call already used today nor loses a pass or plan bought as a guest.
     */
    private static void link(Accounts.Account guest, Accounts.Account account) {
        synchronized (guest) {
            synchronized (account) {
                guest.rollDay();
                account.rollDay();
                account.freeUsedToday = Math.max(account.freeUsedToday, guest.freeUsedToday);
                account.bonusUnlockedToday |= guest.bonusUnlockedToday;
                account.passRemaining += guest.passRemaining;
                guest.passRemaining = 0;
                if (guest.plusActive && !account.plusActive) {
                    account.plusActive = true;
                    account.plusPlanId = guest.plusPlanId;
                }
                guest.plusActive = false;
            }
        }
    }

    /** Deletes the account: its sessions, its sign-in identity and everything stored for it. */
    private Backend.Reply delete(Accounts.Account account) {
        backend.accounts.unbindAll(account);
        synchronized (this) {
            String[] profile = profiles.remove(account);
            if (profile != null) {
                identities.remove(profile[0] + ":" + profile[1]);
            }
        }
        account.authenticated = false;
        backend.calls.forget(account.id);
        backend.sync.forget(account.id);
        backend.reports.forget(account.id);
        return Backend.Reply.json(200, Backend.obj("ok", true, "deleted", true));
    }
}
