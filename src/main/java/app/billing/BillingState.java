/*
 * Holds one immutable snapshot of billing entitlements, daily usage counters, a call length limit
 * and catalog prices. fromJson reads a JSON object with a fallback for each key, and toJson writes
 * the same keys back, with prices nested under "catalog". The constructor clamps counts, limits
 * and prices, so both paths yield normalized values. defaultState supplies the fallbacks when
 * there is no data. equals and hashCode cover every stored field; purchaseBlocked is derived from
 * plusActive and is left out of them.
 */
package app.billing;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingState {

    /**
     * Uses the same values as fromJson's per-key fallbacks, so a null root, an empty JSON object
     * and this method all produce equal states. When a default changes, change both lists
     * together.
     */
    public static BillingState defaultState() {
        return new BillingState(
                "free", false, "", 0L, 15, 0, 0,
                0, 0L,
                1, 1, false, 0, 1, true,
                60,
                8900, 69000, 4900, 980, 7800, 600,
                false, false, ""
        );
    }

    /**
     * Every value is read with an opt getter and its own fallback, so a missing key gives the
     * default rather than an exception. A null root short-circuits to defaultState before anything
     * is read.
     */
    public static BillingState fromJson(JSONObject root) {
        if (root == null) return defaultState();
        // May be null when the response has no "catalog" object; in that case each of the six
        // prices below takes its default.
        JSONObject catalog = root.optJSONObject("catalog");
        return new BillingState(
                root.optString("tier", "free"),
                root.optBoolean("plusActive", false),
                root.optString("plusPlanId", ""),
                root.optLong("plusExpiresAtMs", 0L),
                root.optInt("plusDailyCap", 15),
                root.optInt("plusUsedToday", 0),
                root.optInt("plusRemainingToday", 0),
                root.optInt("passRemaining", 0),
                root.optLong("passExpiresAtMs", 0L),
                root.optInt("freeBaseTotal", 1),
                root.optInt("freeBonusMax", 1),
                root.optBoolean("freeBonusUnlockedToday", false),
                root.optInt("freeUsedToday", 0),
                root.optInt("freeRemainingToday", 1),
                root.optBoolean("canUnlockBonusToday", true),
                root.optInt("nextCallMaxSeconds", 60),
                catalog != null ? catalog.optInt("plusMonthlyKrw", 8900) : 8900,
                catalog != null ? catalog.optInt("plusYearlyKrw", 69000) : 69000,
                catalog != null ? catalog.optInt("pass30Krw", 4900) : 4900,
                catalog != null ? catalog.optInt("plusMonthlyJpy", 980) : 980,
                catalog != null ? catalog.optInt("plusYearlyJpy", 7800) : 7800,
                catalog != null ? catalog.optInt("pass30Jpy", 600) : 600,
                root.optBoolean("authenticated", false),
                root.optBoolean("requiresAuth", false),
                root.optString("obfuscatedAccountId", "")
        );
    }

    /**
     * Never null or blank after construction: null or whitespace-only input becomes "free", and
     * anything else is trimmed.
     */
    public final String tier;
    public final boolean plusActive;
    public final String plusPlanId;
    public final long plusExpiresAtMs;
    /**
     * At least 1, unlike the usage counters beside it, which floor at 0.
     */
    public final int plusDailyCap;
    public final int plusUsedToday;
    public final int plusRemainingToday;
    /**
     * Non-negative; any value above 0 alone makes isPaid true, whatever passExpiresAtMs holds.
     */
    public final int passRemaining;
    public final long passExpiresAtMs;
    public final int freeBaseTotal;
    public final int freeBonusMax;
    public final boolean freeBonusUnlockedToday;
    public final int freeUsedToday;
    public final int freeRemainingToday;
    public final boolean canUnlockBonusToday;
    /**
     * At least 30 with no upper bound; the default is 60.
     */
    public final int nextCallMaxSeconds;
    public final int plusMonthlyKrw;
    public final int plusYearlyKrw;
    public final int pass30Krw;
    public final int plusMonthlyJpy;
    public final int plusYearlyJpy;
    public final int pass30Jpy;
    public final boolean authenticated;
    public final boolean requiresAuth;
    /**
     * Trimmed and never null; absent or null input gives an empty string.
     */
    public final String obfuscatedAccountId;
    /** An active Plus plan blocks launching another plan purchase (derived, not stored). */
    public final boolean purchaseBlocked;

    /**
     * Normalizes every input so readers can rely on ranges. Strings are non-null and trimmed.
     * Counters floor at 0, while the daily cap and the base free total floor at 1. The call limit
     * floors at 30, and any non-positive price is replaced by its default. The two expiry
     * timestamps are stored exactly as given. Example: plusDailyCap -5 becomes 1, freeUsedToday -2
     * becomes 0, and pass30Jpy 0 becomes 600.
     */
    public BillingState(
            String tier,
            boolean plusActive,
            String plusPlanId,
            long plusExpiresAtMs,
            int plusDailyCap,
            int plusUsedToday,
            int plusRemainingToday,
            int passRemaining,
            long passExpiresAtMs,
            int freeBaseTotal,
            int freeBonusMax,
            boolean freeBonusUnlockedToday,
            int freeUsedToday,
            int freeRemainingToday,
            boolean canUnlockBonusToday,
            int nextCallMaxSeconds,
            int plusMonthlyKrw,
            int plusYearlyKrw,
            int pass30Krw,
            int plusMonthlyJpy,
            int plusYearlyJpy,
            int pass30Jpy,
            boolean authenticated,
            boolean requiresAuth,
            String obfuscatedAccountId
    ) {
        // A missing or all-whitespace tier falls back to "free".
        this.tier = tier == null || tier.codePoints().allMatch(Character::isWhitespace) ? "free" : tier.trim();
        this.plusActive = plusActive;
        // A null plan id becomes empty, and trimming turns an all-space id into empty as well.
        this.plusPlanId = plusPlanId == null ? "" : plusPlanId.trim();
        this.plusExpiresAtMs = plusExpiresAtMs;
        this.plusDailyCap = Math.max(1, plusDailyCap);
        this.plusUsedToday = Math.max(0, plusUsedToday);
        this.plusRemainingToday = Math.max(0, plusRemainingToday);
        this.passRemaining = Math.max(0, passRemaining);
        this.passExpiresAtMs = passExpiresAtMs;
        // The floor of 1 keeps canUnlockFreeBonus false before the first free use: with
        // freeUsedToday 0, the test 0 >= 1 fails.
        this.freeBaseTotal = Math.max(1, freeBaseTotal);
        this.freeBonusMax = Math.max(0, freeBonusMax);
        this.freeBonusUnlockedToday = freeBonusUnlockedToday;
        this.freeUsedToday = Math.max(0, freeUsedToday);
        this.freeRemainingToday = Math.max(0, freeRemainingToday);
        this.canUnlockBonusToday = canUnlockBonusToday;
        // Example: 20 becomes 30, and 90 stays 90.
        this.nextCallMaxSeconds = Math.max(30, nextCallMaxSeconds);
        // This check is separate from fromJson's fallback: a key present with 0 or a negative
        // value still ends up at the default here, so a stored price is always positive.
        this.plusMonthlyKrw = plusMonthlyKrw > 0 ? plusMonthlyKrw : 8900;
        this.plusYearlyKrw = plusYearlyKrw > 0 ? plusYearlyKrw : 69000;
        this.pass30Krw = pass30Krw > 0 ? pass30Krw : 4900;
        this.plusMonthlyJpy = plusMonthlyJpy > 0 ? plusMonthlyJpy : 980;
        this.plusYearlyJpy = plusYearlyJpy > 0 ? plusYearlyJpy : 7800;
        this.pass30Jpy = pass30Jpy > 0 ? pass30Jpy : 600;
        this.authenticated = authenticated;
        this.requiresAuth = requiresAuth;
        this.obfuscatedAccountId = obfuscatedAccountId == null ? "" : obfuscatedAccountId.trim();
        // Depends only on plusActive, so a user holding just a pass (passRemaining > 0) is not
        // blocked.
        this.purchaseBlocked = plusActive;
    }

    /**
     * Looks only at the flag and the pass counter; neither expiry timestamp is compared with the
     * clock.
     */
    public final boolean isPaid() {
        return plusActive || passRemaining > 0;
    }

    /**
     * True only for an unpaid user whom the server flag allows and who has used at least the base
     * quota. Example: no plan, no pass, canUnlockBonusToday true, freeBaseTotal 1, freeUsedToday 1
     * gives true, while freeUsedToday 0 gives false. freeBonusUnlockedToday plays no part here.
     */
    public final boolean canUnlockFreeBonus() {
        return !isPaid() && canUnlockBonusToday && freeUsedToday >= freeBaseTotal;
    }

    /**
     * Emits exactly the keys fromJson reads, so fromJson(toJson()) rebuilds an equal state: stored
     * values already satisfy the constructor's clamps and pass through unchanged.
     * BillingStateStore persists this form.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject catalog = new JSONObject()
                .put("plusMonthlyKrw", plusMonthlyKrw)
                .put("plusYearlyKrw", plusYearlyKrw)
                .put("pass30Krw", pass30Krw)
                .put("plusMonthlyJpy", plusMonthlyJpy)
                .put("plusYearlyJpy", plusYearlyJpy)
                .put("pass30Jpy", pass30Jpy);
        return new JSONObject()
                .put("tier", tier)
                .put("authenticated", authenticated)
                .put("requiresAuth", requiresAuth)
                .put("obfuscatedAccountId", obfuscatedAccountId)
                .put("plusActive", plusActive)
                .put("plusPlanId", plusPlanId)
                .put("plusExpiresAtMs", plusExpiresAtMs)
                .put("plusDailyCap", plusDailyCap)
                .put("plusUsedToday", plusUsedToday)
                .put("plusRemainingToday", plusRemainingToday)
                .put("passRemaining", passRemaining)
                .put("passExpiresAtMs", passExpiresAtMs)
                .put("freeBaseTotal", freeBaseTotal)
                .put("freeBonusMax", freeBonusMax)
                .put("freeBonusUnlockedToday", freeBonusUnlockedToday)
                .put("freeUsedToday", freeUsedToday)
                .put("freeRemainingToday", freeRemainingToday)
                .put("canUnlockBonusToday", canUnlockBonusToday)
                .put("nextCallMaxSeconds", nextCallMaxSeconds)
                .put("catalog", catalog);
    }

    /**
     * Compares all 25 stored fields; purchaseBlocked is skipped because it always equals
     * plusActive. Null or any other type gives false.
     */
    @Override public final boolean equals(Object obj) {
        if (!(obj instanceof BillingState)) return false;
        BillingState state = (BillingState) obj;
        return plusActive == state.plusActive
                && freeBonusUnlockedToday == state.freeBonusUnlockedToday
                && canUnlockBonusToday == state.canUnlockBonusToday
                && authenticated == state.authenticated
                && requiresAuth == state.requiresAuth
                && plusDailyCap == state.plusDailyCap
                && plusUsedToday == state.plusUsedToday
                && plusRemainingToday == state.plusRemainingToday
                && passRemaining == state.passRemaining
                && freeBaseTotal == state.freeBaseTotal
                && freeBonusMax == state.freeBonusMax
                && freeUsedToday == state.freeUsedToday
                && freeRemainingToday == state.freeRemainingToday
                && nextCallMaxSeconds == state.nextCallMaxSeconds
                && plusMonthlyKrw == state.plusMonthlyKrw
                && plusYearlyKrw == state.plusYearlyKrw
                && pass30Krw == state.pass30Krw
                && plusMonthlyJpy == state.plusMonthlyJpy
                && plusYearlyJpy == state.plusYearlyJpy
                && pass30Jpy == state.pass30Jpy
                && plusExpiresAtMs == state.plusExpiresAtMs
                && passExpiresAtMs == state.passExpiresAtMs
                && java.util.Objects.equals(tier, state.tier)
                && java.util.Objects.equals(plusPlanId, state.plusPlanId)
                && java.util.Objects.equals(obfuscatedAccountId, state.obfuscatedAccountId);
    }
    /**
     * Folds in the same fields as equals, in the same order, using the 31 multiplier, so equal
     * states hash alike. A field added to one method must be added to the other.
     */
    @Override public final int hashCode() {
        int result = Boolean.hashCode(plusActive);
        result = 31 * result + Boolean.hashCode(freeBonusUnlockedToday);
        result = 31 * result + Boolean.hashCode(canUnlockBonusToday);
        result = 31 * result + Boolean.hashCode(authenticated);
        result = 31 * result + Boolean.hashCode(requiresAuth);
        result = 31 * result + plusDailyCap;
        result = 31 * result + plusUsedToday;
        result = 31 * result + plusRemainingToday;
        result = 31 * result + passRemaining;
        result = 31 * result + freeBaseTotal;
        result = 31 * result + freeBonusMax;
        result = 31 * result + freeUsedToday;
        result = 31 * result + freeRemainingToday;
        result = 31 * result + nextCallMaxSeconds;
        result = 31 * result + plusMonthlyKrw;
        result = 31 * result + plusYearlyKrw;
        result = 31 * result + pass30Krw;
        result = 31 * result + plusMonthlyJpy;
        result = 31 * result + plusYearlyJpy;
        result = 31 * result + pass30Jpy;
        result = 31 * result + Long.hashCode(plusExpiresAtMs);
        result = 31 * result + Long.hashCode(passExpiresAtMs);
        result = 31 * result + Objects.hashCode(tier);
        result = 31 * result + Objects.hashCode(plusPlanId);
        result = 31 * result + Objects.hashCode(obfuscatedAccountId);
        return result;
    }
    /**
     * Lists every stored field in declaration order, leaving out only the derived purchaseBlocked.
     */
    @Override public final String toString() {
        return new java.util.StringJoiner(", ", BillingState.class.getSimpleName() + "[", "]")
                .add("tier=" + tier).add("plusActive=" + plusActive).add("plusPlanId=" + plusPlanId).add("plusExpiresAtMs=" + plusExpiresAtMs)
                .add("plusDailyCap=" + plusDailyCap).add("plusUsedToday=" + plusUsedToday).add("plusRemainingToday=" + plusRemainingToday)
                .add("passRemaining=" + passRemaining).add("passExpiresAtMs=" + passExpiresAtMs).add("freeBaseTotal=" + freeBaseTotal)
                .add("freeBonusMax=" + freeBonusMax).add("freeBonusUnlockedToday=" + freeBonusUnlockedToday).add("freeUsedToday=" + freeUsedToday)
                .add("freeRemainingToday=" + freeRemainingToday).add("canUnlockBonusToday=" + canUnlockBonusToday).add("nextCallMaxSeconds=" + nextCallMaxSeconds)
                .add("plusMonthlyKrw=" + plusMonthlyKrw).add("plusYearlyKrw=" + plusYearlyKrw).add("pass30Krw=" + pass30Krw)
                .add("plusMonthlyJpy=" + plusMonthlyJpy).add("plusYearlyJpy=" + plusYearlyJpy).add("pass30Jpy=" + pass30Jpy)
                .add("authenticated=" + authenticated).add("requiresAuth=" + requiresAuth).add("obfuscatedAccountId=" + obfuscatedAccountId)
                .toString();
    }
}
