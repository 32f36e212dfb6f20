// Backend stand-in, part 2: identities (guest user tokens and signed-in sessions) and the billing
// state computed from what is stored: free calls used today, the review bonus, and the pass or plan
// that only a verified purchase gives.
package stub;

import com.android.billingclient.api.Purchase;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class Accounts {
    public static final int FREE_BASE_TOTAL = 1;
    public static final int FREE_BONUS_MAX = 1;
    public static final int PLUS_DAILY_CAP = 15;
    public static final int FREE_CALL_SECONDS = 60;
    public static final int PAID_CALL_SECONDS = 180;
    public static final int PASS_CALLS = 30;

    /** What the backend keeps for one identity. */
    public static final class Account {
        public final String id;
        public String day = "";
        public int freeUsedToday;
        public int plusUsedToday;
        public boolean bonusUnlockedToday;
        public String reviewTicket = "";
        public int passRemaining;
        public boolean plusActive;
        public String plusPlanId = "";
        public boolean authenticated;

        Account(String id) {
            this.id = id;
        }

        void rollDay() {
            String today = LocalDate.now(ZoneOffset.UTC).toString();
            if (!today.equals(day)) {
                day = today;
                freeUsedToday = 0;
                plusUsedToday = 0;
                bonusUnlockedToday = false;
                reviewTicket = "";
            }
        }

        public boolean isPaid() {
            return plusActive || passRemaining > 0;
        }

        public int freeRemaining() {
            return Math.max(0, FREE_BASE_TOTAL + (bonusUnlockedToday ? FREE_BONUS_MAX : 0) - freeUsedToday);
        }

        public boolean canUnlockBonus() {
            return !isPaid() && !bonusUnlockedToday && freeUsedToday >= FREE_BASE_TOTAL;
        }

        /** Counts one call against the quota; false when none is left. */
        public boolean useCall() {
            rollDay();
            if (plusActive && plusUsedToday < PLUS_DAILY_CAP) {
                plusUsedToday++;
            } else if (passRemaining > 0) {
                passRemaining--;
            } else if (freeRemaining() > 0) {
                freeUsedToday++;
            } else {
                return false;
            }
            return true;
        }

        public JSONObject billing() {
            rollDay();
            return Backend.obj("tier", plusActive ? "plus" : passRemaining > 0 ? "pass" : "free",
                    "plusActive", plusActive, "plusPlanId", plusPlanId, "plusDailyCap", PLUS_DAILY_CAP,
                    "plusUsedToday", plusUsedToday, "plusRemainingToday", plusActive ? PLUS_DAILY_CAP - plusUsedToday : 0,
                    "passRemaining", passRemaining, "freeBaseTotal", FREE_BASE_TOTAL, "freeBonusMax", FREE_BONUS_MAX,
                    "freeBonusUnlockedToday", bonusUnlockedToday, "freeUsedToday", freeUsedToday,
                    "freeRemainingToday", freeRemaining(), "canUnlockBonusToday", !bonusUnlockedToday,
                    "nextCallMaxSeconds", isPaid() ? PAID_CALL_SECONDS : FREE_CALL_SECONDS,
                    "authenticated", authenticated, "requiresAuth", false, "obfuscatedAccountId", id);
        }
    }

    /** Identity token (guest user token or session token) to its account. */
    private final Map<String, Account> byToken = new HashMap<>();
    private final Set<String> processedPurchases = new HashSet<>();
    private final Backend backend;

    Accounts(Backend backend) {
        this.backend = backend;
        backend.route("POST", "/api/billing/guest-token", call -> {
            String token = backend.newToken("wkj_usr_");
            synchronized (this) {
                byToken.put(token, new Account(token));
            }
            return Backend.Reply.json(200, Backend.obj("ok", true, "userToken", token));
        });
        backend.route("GET", "/api/billing/status", call -> withAccount(call, account ->
                Backend.Reply.json(200, Backend.obj("ok", true, "billing", account.billing()))));
        backend.route("POST", "/api/billing/verify-purchase", call -> withAccount(call, account -> verify(account, call.json())));
        backend.route("POST", "/api/billing/bonus/start", call -> withAccount(call, account -> {
            account.rollDay();
            if (!account.canUnlockBonus()) {
                return Backend.Reply.json(200, Backend.obj("ok", false, "code", "BONUS_UNAVAILABLE", "billing", account.billing()));
            }
            account.reviewTicket = backend.newToken("rvw_");
            return Backend.Reply.json(200, Backend.obj("ok", true, "reviewTicket", account.reviewTicket,
                    "minDwellMs", 0, "billing", account.billing()));
        }));
        backend.route("POST", "/api/billing/bonus", call -> withAccount(call, account -> {
            JSONObject body = call.json();
            account.rollDay();
            boolean granted = account.canUnlockBonus() && !account.reviewTicket.isEmpty()
                    && account.reviewTicket.equals(body.optString("reviewTicket")) && body.optInt("completedCards") > 0;
            if (granted) {
                account.bonusUnlockedToday = true;
                account.reviewTicket = "";
            }
            return Backend.Reply.json(200, Backend.obj("ok", true, "granted", granted, "billing", account.billing()));
        }));
    }

    public interface AccountRoute {
        Backend.Reply handle(Account account) throws Exception;
    }

    /** Runs the route for the caller's account, or asks for a guest token when the caller is unknown. */
    public Backend.Reply withAccount(Backend.Call call, AccountRoute route) throws Exception {
        Account account = find(call.user.isEmpty() ? call.bearer : call.user);
        if (account == null) {
            return Backend.Reply.error(401, call.user.startsWith("wkj_ses_") ? "INVALID_SESSION_TOKEN" : "GUEST_TOKEN_ISSUANCE_REQUIRED");
        }
        synchronized (account) {
            return route.handle(account);
        }
    }

    public synchronized Account find(String token) {
        return token == null ? null : byToken.get(token);
    }

    public synchronized void bind(String token, Account account) {
        byToken.put(token, account);
    }

    public synchronized void unbind(String token) {
        byToken.remove(token);
    }

    /** Drops every token (all sessions) that resolves to the account. */
    public synchronized void unbindAll(Account account) {
        byToken.values().removeIf(bound -> bound == account);
    }

    /** Grants what a purchase buys, but only for a purchase token that Play issued. */
    private synchronized Backend.Reply verify(Account account, JSONObject body) {
        String token = body.optString("purchaseToken");
        String productId = Purchase.issuedProduct(token);
        if (productId == null || !productId.equals(body.optString("productId"))) {
            return Backend.Reply.json(400, Backend.obj("ok", false, "code", "INVALID_PURCHASE", "billing", account.billing()));
        }
        boolean alreadyProcessed = !processedPurchases.add(token);
        if (!alreadyProcessed) {
            if ("telteto_pass_30".equals(productId)) {
                account.passRemaining += PASS_CALLS;
            } else {
                account.plusActive = true;
                account.plusPlanId = body.optString("basePlanId");
            }
        }
        boolean subscription = !"telteto_pass_30".equals(productId);
        return Backend.Reply.json(200, Backend.obj("ok", true, "alreadyProcessed", alreadyProcessed,
                "shouldAcknowledge", subscription, "shouldConsume", !subscription, "billing", account.billing()));
    }
}
