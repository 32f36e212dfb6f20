/*
 * Immutable holder of an integer version and a JSONObject payload, with equality and hashing built
 * from both.
 */
package app.callflow.text;

import java.util.Objects;

import app.actions.MiscUtil;

import org.json.JSONObject;

public final class VersionedPayload extends MiscUtil {
    public final int version;
    /**
     * Stored as passed and not copied here, so later changes to the object through another
     * reference show up in this holder.
     */
    public final JSONObject payload;

    public VersionedPayload(int version, JSONObject payload) {
        this.version = version;
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof VersionedPayload)) return false;
        VersionedPayload other = (VersionedPayload) o;
        return version == other.version && Objects.equals(payload, other.payload);
    }

    @Override
    public final int hashCode() {
        // Example: version 2 with a null payload hashes to 2 * 31 + 0 = 62.
        int result = version * 31;
        return Objects.hashCode(payload) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {version, payload};
        // Labels a and b pair with version and payload.
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(VersionedPayload.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
