package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.billing.BillingState;
import app.callflow.state.MapPutHelper;

/**
 * A country key together with its {@link BillingState}.
 */
public final class CallTarget extends MapPutHelper implements AssistOutcome {
    public final BillingState target;

    public final String key;

    public CallTarget(String key, BillingState target) {
        this.key = key;
        this.target = target;
    }

    /**
     * Equal only to another CallTarget whose key and target are both equal. Null fields are
     * compared as values.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof CallTarget) {
            CallTarget other = (CallTarget) o;
            if (Objects.equals(key, other.key) && Objects.equals(target, other.target)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // hash = 31 * hash(key) + hash(target), and a null field counts as 0. For example, key
        // hash 2 and target hash 5 give 67.
        int result = Objects.hashCode(key) * 31;
        return Objects.hashCode(target) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[2];
        int index = 0;
        values[0] = key;
        values[1] = target;
        String[] names;
        // The literal is never empty, so names is always {"a", "b"}. Its order must match values.
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        Class<CallTarget> type = CallTarget.class;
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
