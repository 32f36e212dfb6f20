/*
 * Holds one call-failure report as an immutable value with a label, a CallFailure reason and a
 * detail text. The constructors normalize input so that equals, hashCode and toString never meet a
 * null label or detail. Only reason can stay null.
 */
package app.call;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

/**
 * A call failure: a label, the {@link CallFailure} reason and a trimmed detail text.
 * Null label and detail become empty strings.
 */
public final class CallReport extends MapPutHelper implements AssistOutcome {
    public final String label;
    public final CallFailure reason;

    /**
     * Delegates with an empty detail, so new CallReport(l, r) equals new CallReport(l, r, "") and
     * also new CallReport(l, r, null).
     */
    public CallReport(String label, CallFailure reason) {
        this(label, reason, "");
    }

    public CallReport(String label, CallFailure reason, String detail) {
        this.label = label == null ? "" : label;
        this.reason = reason;
        // Detail is trimmed before it is stored, so " timeout " and "timeout" give equal reports
        // with the same hash.
        this.detail = detail == null ? "" : detail.trim();
    }

    public final String detail;

    @Override
    public final boolean equals(Object o) {
        if (o instanceof CallReport) {
            CallReport other = (CallReport) o;
            if (Objects.equals(label, other.label) && Objects.equals(reason, other.reason)
                    && Objects.equals(detail, other.detail)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes 31*(31*hash(label) + hash(reason)) + hash(detail). For example, label hash 1,
        // reason hash 2 and detail hash 3 give 31, then (2+31)*31 = 1023, then 1026.
        int result = Objects.hashCode(label) * 31;
        int combined = (Objects.hashCode(reason) + result) * 31;
        return Objects.hashCode(detail) + combined;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[3];
        int index = 0;
        values[0] = label;
        values[1] = reason;
        values[2] = detail;
        String[] names;
        // The three split names label, reason and detail by position. The loop writes name=value
        // pairs joined by comma-space, with no separator after the last, and closes with "]".
        if ("a;b;c".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c".split(";");
        }
        Class<CallReport> type = CallReport.class;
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
