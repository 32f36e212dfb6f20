package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.billing.BillingState;
import app.callflow.state.MapPutHelper;

/**
 * Realtime access refused until the learner signs in: the error code and the {@link BillingState}.
 */
public final class SignInRequired extends MapPutHelper implements AssistOutcome {
    public final BillingState billing;

    public final String code;

    public SignInRequired(String code, BillingState billing) {
        this.code = code;
        this.billing = billing;
    }

    /**
     * Equal only to another SignInRequired whose code and billing are both equal. Null fields are
     * compared as values.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof SignInRequired) {
            SignInRequired other = (SignInRequired) o;
            if (Objects.equals(code, other.code) && Objects.equals(billing, other.billing)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // hash = 31 * hash(code) + hash(billing), and a null field counts as 0. For example, code
        // hash 2 and billing hash 5 give 67.
        int result = Objects.hashCode(code) * 31;
        return Objects.hashCode(billing) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[2];
        int index = 0;
        values[0] = code;
        values[1] = billing;
        String[] names;
        // The literal is never empty, so names is always {"a", "b"}. Its order must match values.
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        Class<SignInRequired> type = SignInRequired.class;
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(type, builder, "[");
        for (; index < names.length; index++) {
            builder.append(names[index]);
            builder.append("=");
            builder.append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
