package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

/**
 * Connection details of a call: host, path, port, user and token.
 */
public final class CallDetails extends MapPutHelper implements AssistOutcome {
    public final String path;

    public final int port;

    public final String host;

    public final String user;

    public final String token;

    public CallDetails(String host, String path, int port, String user, String token) {
        this.host = host;
        this.path = path;
        this.port = port;
        this.user = user;
        this.token = token;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof CallDetails) {
            CallDetails other = (CallDetails) o;
            // The int port is compared first, then each string field with null-tolerant equality.
            if (port == other.port && Objects.equals(host, other.host) && Objects.equals(path, other.path)
                    && Objects.equals(user, other.user) && Objects.equals(token, other.token)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Port enters first, then host, path and user through mixHash, and token is added last.
        // Every field that equals compares takes part.
        int result = MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(port * 31, 31, host), 31, path), 31, user);
        return Objects.hashCode(token) + result;
    }

    @Override
    public final String toString() {
        // Boxed so the port can sit in the Object array beside the strings.
        Integer boxedPort = this.port;
        Object[] values = new Object[5];
        int index = 0;
        values[0] = host;
        values[1] = path;
        values[2] = boxedPort;
        values[3] = user;
        values[4] = token;
        String[] names;
        // Five names, matched by position to host, path, port, user and token. Reordering either
        // array mislabels the output.
        if ("a;b;c;d;e".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e".split(";");
        }
        Class<CallDetails> type = CallDetails.class;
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
