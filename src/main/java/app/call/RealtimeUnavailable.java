package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

/**
 * Realtime access refused because the service is unavailable, with the server's message.
 */
public final class RealtimeUnavailable extends MapPutHelper implements AssistOutcome {
    public final String message;

    public RealtimeUnavailable(String message) {
        this.message = message;
    }

    /**
     * Equal exactly when the messages are equal, and two null messages count as equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof RealtimeUnavailable) {
            RealtimeUnavailable other = (RealtimeUnavailable) o;
            if (Objects.equals(message, other.message)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the message's hash, or 0 for null, which keeps it consistent with equals.
        return Objects.hashCode(message);
    }

    @Override
    public final String toString() {
        Object[] values = new Object[1];
        int index = 0;
        values[0] = message;
        String[] names;
        // With one name the loop never adds a separator. The fields part reads "a=" followed by
        // the message.
        if ("a".length() == 0) {
            names = new String[0];
        } else {
            names = "a".split(";");
        }
        Class<RealtimeUnavailable> type = RealtimeUnavailable.class;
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
