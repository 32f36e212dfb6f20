/*
 * Immutable key pairing a label with a timestamp, compared, hashed and printed by both fields.
 */
package app.actions;

import app.callflow.state.MapPutHelper;

import java.util.Objects;

public final class TimestampedKey extends MapPutHelper {
    public final String label;
    public final long timestamp;

    /**
     * The timestamp comes first among the arguments, the reverse of the field order.
     */
    public TimestampedKey(long j, String str) {
        this.label = str;
        this.timestamp = j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TimestampedKey) {
            TimestampedKey timestampedKey = (TimestampedKey) obj;
            // Equal only when the timestamps match exactly and the labels are equal or both null.
            if (this.timestamp == timestampedKey.timestamp && Objects.equals(this.label, timestampedKey.label)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computed as the label hash plus 31 times the timestamp hash, which keeps it consistent
        // with equals. Long.hashCode folds the 64-bit timestamp into an int.
        return Objects.hashCode(this.label) + Long.hashCode(this.timestamp) * 31;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[]{this.label, this.timestamp};
        String names = "a;b";
        // Labels are paired with values by index, so the two lists must keep the same order and
        // count.
        String[] parts = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(TimestampedKey.class, builder, "[");
        for (int i = 0; i < parts.length; i++) {
            builder.append(parts[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != parts.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
