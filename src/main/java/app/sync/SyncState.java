/*
 * Immutable value holder for eight fields of sync data: an enabled flag, a name, a tag, a JSON
 * object, two JSON arrays, a timestamp and a version. The constructor sets each value once.
 * equals, hashCode and toString are all built from the same eight fields, so two instances with
 * equal fields compare equal and hash alike.
 */
package app.sync;

import java.util.Objects;

import app.callflow.state.MapPutHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import app.actions.MiscUtil;

public final class SyncState extends MapPutHelper {
    public final boolean enabled;
    public final String name;
    public final String tag;
    public final JSONObject payload;
    public final JSONArray items;
    public final JSONArray extras;
    public final long timestamp;
    public final int version;

    public SyncState(boolean enabled, String name, String tag, JSONObject payload, JSONArray items, JSONArray extras, long timestamp, int version) {
        this.enabled = enabled;
        this.name = name;
        this.tag = tag;
        this.payload = payload;
        this.items = items;
        this.extras = extras;
        this.timestamp = timestamp;
        this.version = version;
    }

    @Override
    public final boolean equals(Object o) {
        // Only another SyncState can match. The primitive fields are compared with == first, then
        // the references through Objects.equals, which treats two nulls as equal.
        if (o instanceof SyncState) {
            SyncState that = (SyncState) o;
            return enabled == that.enabled && version == that.version && timestamp == that.timestamp
                    && Objects.equals(name, that.name) && Objects.equals(tag, that.tag)
                    && Objects.equals(payload, that.payload) && Objects.equals(items, that.items)
                    && Objects.equals(extras, that.extras);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash starts from enabled and version. For enabled true and version 2 this gives
        // (1231*31 + 2)*31 = 1183053, and later steps may overflow and wrap, which is harmless for
        // a hash.
        int result = (Boolean.hashCode(enabled) * 31 + version) * 31;
        result = MiscUtil.mixHash(MiscUtil.mixHash((Long.hashCode(timestamp) + result) * 31, 31, name), 31, tag);
        // A null payload, items or extras adds 0 through Objects.hashCode.
        result = (Objects.hashCode(payload) + result) * 31;
        result = (Objects.hashCode(items) + result) * 31;
        return Objects.hashCode(extras) + result;
    }

    @Override
    public final String toString() {
        // Fields are listed under their short keys, in declaration order.
        Object[] values = new Object[8];
        values[0] = enabled;
        values[1] = name;
        values[2] = tag;
        values[3] = payload;
        values[4] = items;
        values[5] = extras;
        values[6] = timestamp;
        values[7] = version;
        String[] keys;
        if ("a;b;c;d;e;f;g;h".length() == 0) {
            keys = new String[0];
        } else {
            keys = "a;b;c;d;e;f;g;h".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(SyncState.class, builder, "[");
        // Keys and values are paired by index, so adding a field means changing both the key
        // string and the values array. The output reads a=..., b=... up to h, with no separator
        // after the last pair.
        for (int i = 0; i < keys.length; i++) {
            builder.append(keys[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != keys.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
