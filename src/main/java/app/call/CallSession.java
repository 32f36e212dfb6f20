package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.billing.BillingState;
import app.callflow.state.MapPutHelper;

/**
 * One call: its country key and its {@link BillingState}.
 */
public final class CallSession extends MapPutHelper implements AssistOutcome {
    public final BillingState target;

    public final String key;

    public CallSession(String key, BillingState target) {
        this.key = key;
        this.target = target;
    }

    @Override
    public final boolean equals(Object o) {
        // Only another CallSession can be equal. A CallTarget with the same key and target is not
        // equal, even though the fields match.
        if (o instanceof CallSession) {
            CallSession other = (CallSession) o;
            if (Objects.equals(key, other.key) && Objects.equals(target, other.target)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // hash = 31 * hash(key) + hash(target), the same formula CallTarget uses, so the two types
        // can collide but never compare equal.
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
        // Always {"a", "b"}, matched by position to key and target.
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        Class<CallSession> type = CallSession.class;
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
