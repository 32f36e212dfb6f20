/*
 * Immutable key and value pair stamped with a time in milliseconds, compared and hashed on all
 * three fields.
 */
package app.callflow.text;

import java.util.Objects;

import app.actions.MiscUtil;

public final class StampedValue extends MiscUtil {
    public final String key;
    public final String value;
    public final long timestampMs;

    /**
     * The timestamp comes first here although it is the last field, so callers must pass
     * (timestampMs, key, value).
     */
    public StampedValue(long timestampMs, String key, String value) {
        this.key = key;
        this.value = value;
        this.timestampMs = timestampMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof StampedValue)) return false;
        StampedValue other = (StampedValue) o;
        // Compares the primitive timestamp first, then the possibly null key and value.
        return timestampMs == other.timestampMs && Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public final int hashCode() {
        int result = MiscUtil.mixHash(Long.hashCode(timestampMs) * 31, 31, key);
        return Objects.hashCode(value) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {key, value, timestampMs};
        // Labels a, b and c map to key, value and timestampMs in that order, which differs from
        // the constructor's order.
        String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(StampedValue.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
