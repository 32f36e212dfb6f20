/*
 * Immutable pairing of a SessionStatus with a message, with value equality over both fields.
 */
package app.callflow.text;

import java.util.Objects;

import app.actions.MiscUtil;

public final class StatusMessage extends MiscUtil {
    public final SessionStatus status;
    public final String message;

    public StatusMessage(SessionStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof StatusMessage)) return false;
        StatusMessage other = (StatusMessage) o;
        // Either field may be null; two instances with a null status and equal messages are equal.
        return Objects.equals(status, other.status) && Objects.equals(message, other.message);
    }

    @Override
    public final int hashCode() {
        // Example: for a null status and a null message the result is 0 * 31 + 0 = 0.
        int result = Objects.hashCode(status) * 31;
        return Objects.hashCode(message) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {status, message};
        // Labels a and b pair with status and message.
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(StatusMessage.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
