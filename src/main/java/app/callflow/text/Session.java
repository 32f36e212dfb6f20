/*
 * Immutable signed-in session as parsed from the session file by SessionStore.parseSession and
 * cached there. Validity depends only on the token matching SessionStore's token pattern, and the
 * other four fields take no part in it. Equality and hashing cover all five fields, so two
 * sessions with the same token but a different display name are unequal.
 */
package app.callflow.text;

import java.util.Objects;

import app.actions.MiscUtil;

public final class Session extends MiscUtil {
    public final String sessionToken;
    public final String accountId;
    public final String provider;
    public final String email;
    public final String displayName;

    public Session(String sessionToken, String accountId, String provider, String email, String displayName) {
        this.sessionToken = sessionToken;
        this.accountId = accountId;
        this.provider = provider;
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Trims before matching, so a stored token with surrounding spaces still counts; the prefix
     * followed by 23 allowed characters fails, as the pattern needs 24 to 128 of them.
     */
    public final boolean isValid() {
        String token = this.sessionToken;
        return token != null && SessionStore.SESSION_TOKEN_PATTERN.matcher(token.trim()).matches();
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Session)) return false;
        Session other = (Session) o;
        return Objects.equals(sessionToken, other.sessionToken) && Objects.equals(accountId, other.accountId)
                && Objects.equals(provider, other.provider) && Objects.equals(email, other.email)
                && Objects.equals(displayName, other.displayName);
    }

    @Override
    public final int hashCode() {
        int result = MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(Objects.hashCode(sessionToken) * 31, 31, accountId), 31, provider), 31, email);
        return Objects.hashCode(displayName) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {sessionToken, accountId, provider, email, displayName};
        // Labels a to e pair by index with the values array.
        String[] names = "a;b;c;d;e".length() == 0 ? new String[0] : "a;b;c;d;e".split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(Session.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
