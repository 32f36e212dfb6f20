package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

/**
 * Identifies a call by a single string value.
 */
public final class CallId extends MapPutHelper implements AssistOutcome {
    public final String value;

    public CallId(String value) {
        this.value = value;
    }

    /**
     * Equal exactly when the values are equal, and two null values count as equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof CallId) {
            CallId other = (CallId) o;
            if (Objects.equals(value, other.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the value's hash, or 0 for null, which keeps it consistent with equals.
        return Objects.hashCode(value);
    }

    @Override
    public final String toString() {
        Object[] values = new Object[1];
        int index = 0;
        values[0] = value;
        String[] names;
        // With one name the loop never adds a separator. The fields part reads "a=" followed by
        // the value.
        if ("a".length() == 0) {
            names = new String[0];
        } else {
            names = "a".split(";");
        }
        Class<CallId> type = CallId.class;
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
