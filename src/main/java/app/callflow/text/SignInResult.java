/*
 * Immutable outcome of a sign-in, bundling whether the account is new, its id, a message, the
 * resulting Session and a BillingState. equals and hashCode combine all five fields. accountId is
 * dereferenced directly in both, so they require it to be non-null, while the other fields may be
 * null.
 */
package app.callflow.text;

import java.util.Objects;

import app.actions.MiscUtil;
import app.billing.BillingState;

public final class SignInResult extends MiscUtil {
    public final boolean newUser;
    public final String accountId;
    public final String message;
    public final Session session;
    public final BillingState profile;

    public SignInResult(boolean newUser, String accountId, String message, Session session, BillingState profile) {
        this.newUser = newUser;
        this.accountId = accountId;
        this.message = message;
        this.session = session;
        this.profile = profile;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof SignInResult)) return false;
        SignInResult other = (SignInResult) o;
        return newUser == other.newUser && accountId.equals(other.accountId) && Objects.equals(message, other.message)
                && Objects.equals(session, other.session) && Objects.equals(profile, other.profile);
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order, ending with the profile hash added without a
        // further multiply.
        int result = Boolean.hashCode(newUser) * 31;
        result = MiscUtil.mixHash((accountId.hashCode() + result) * 31, 31, message);
        result = (Objects.hashCode(session) + result) * 31;
        return Objects.hashCode(profile) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {newUser, accountId, message, session, profile};
        // Labels a to e pair by index with newUser through profile.
        String[] names = "a;b;c;d;e".length() == 0 ? new String[0] : "a;b;c;d;e".split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(SignInResult.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
