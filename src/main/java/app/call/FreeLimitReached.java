package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.billing.BillingState;
import app.callflow.state.MapPutHelper;

/**
 * Realtime access refused because no free call is left: the error code and the {@link BillingState}.
 */
public final class FreeLimitReached extends MapPutHelper implements AssistOutcome {
    public final BillingState billing;

    public final String code;

    public FreeLimitReached(String code, BillingState billing) {
        this.code = code;
        this.billing = billing;
    }

    @Override
    public final boolean equals(Object o) {
        // Only another FreeLimitReached can be equal. A SignInRequired with the same code and
        // billing is not equal, even though the fields match.
        if (o instanceof FreeLimitReached) {
            FreeLimitReached other = (FreeLimitReached) o;
            if (Objects.equals(code, other.code) && Objects.equals(billing, other.billing)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // hash = 31 * hash(code) + hash(billing), the same formula SignInRequired uses, so the two
        // types can collide but never compare equal.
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
        // Always {"a", "b"}, matched by position to code and billing.
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        Class<FreeLimitReached> type = FreeLimitReached.class;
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
