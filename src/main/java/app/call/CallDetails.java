package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

/**
 * Granted realtime access: host and path of the realtime WebSocket, the seconds the call may
 * last, and Mika's and Ren's voices.
 */
public final class CallDetails extends MapPutHelper implements AssistOutcome {
    public final String path;

    public final int maxSeconds;

    public final String host;

    public final String mikaVoice;

    public final String renVoice;

    public CallDetails(String host, String path, int maxSeconds, String mikaVoice, String renVoice) {
        this.host = host;
        this.path = path;
        this.maxSeconds = maxSeconds;
        this.mikaVoice = mikaVoice;
        this.renVoice = renVoice;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof CallDetails) {
            CallDetails other = (CallDetails) o;
            // The int maxSeconds is compared first, then each string field with null-tolerant equality.
            if (maxSeconds == other.maxSeconds && Objects.equals(host, other.host) && Objects.equals(path, other.path)
                    && Objects.equals(mikaVoice, other.mikaVoice) && Objects.equals(renVoice, other.renVoice)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // maxSeconds enters first, then host, path and mikaVoice through mixHash, and renVoice is
        // added last. Every field that equals compares takes part.
        int result = MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(maxSeconds * 31, 31, host), 31, path), 31, mikaVoice);
        return Objects.hashCode(renVoice) + result;
    }

    @Override
    public final String toString() {
        // Boxed so maxSeconds can sit in the Object array beside the strings.
        Integer boxedMaxSeconds = this.maxSeconds;
        Object[] values = new Object[5];
        int index = 0;
        values[0] = host;
        values[1] = path;
        values[2] = boxedMaxSeconds;
        values[3] = mikaVoice;
        values[4] = renVoice;
        String[] names;
        // Five names, matched by position to host, path, maxSeconds, mikaVoice and renVoice.
        // Reordering either array mislabels the output.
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
