/*
 * Immutable pairing of a timestamp with a byte payload, used as a QueueItem, with field-based
 * equals, hashCode and toString.
 */
package app.callflow.service;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

public final class ChunkData extends MapPutHelper implements QueueItem {
    public final long time;
    public final byte[] data;

    public ChunkData(long time, byte[] data) {
        this.time = time;
        this.data = data;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ChunkData) {
            ChunkData other = (ChunkData) o;
            // Objects.equals on arrays compares references, so two chunks holding identical bytes
            // in separate arrays are not equal. hashCode likewise uses the array's identity hash.
            if (time == other.time && Objects.equals(data, other.data)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For example, time 1 gives 1 * 31 = 31, to which the data array's hash is added.
        int result = Long.hashCode(time) * 31;
        return Objects.hashCode(data) + result;
    }

    @Override
    public final String toString() {
        // Fields print under the labels a and b split from the literal. The byte array prints in
        // its default array form, not as its contents.
        Object[] values = {time, data};
        String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(ChunkData.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
