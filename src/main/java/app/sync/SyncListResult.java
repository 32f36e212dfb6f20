/*
 * Immutable result of fetching the call list: a success flag, an error code and message, and the
 * records. SyncManager replaces local call history with items only when ok is true. equals,
 * hashCode and toString all cover the same four fields.
 */
package app.sync;

import java.util.List;
import java.util.Objects;

import app.callflow.state.MapPutHelper;

import app.actions.MiscUtil;

import app.calls.CallRecord;

/**
 * CallRecord 목록 동기화 결과.
 */
public final class SyncListResult extends MapPutHelper {
    public final boolean ok;
    public final String code;
    public final String message;
    public final List<CallRecord> items;

    /**
     * items may be null; equals and hashCode go through Objects, so null is compared and hashed
     * without error.
     */
    public SyncListResult(boolean ok, String code, String message, List<CallRecord> items) {
        this.ok = ok;
        this.code = code;
        this.message = message;
        this.items = items;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof SyncListResult) {
            SyncListResult other = (SyncListResult) o;
            if (ok == other.ok && Objects.equals(code, other.code) && Objects.equals(message, other.message)
                    && Objects.equals(items, other.items)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts from the ok hash times 31 (1231 * 31 = 38161 when true), folds in code and then
        // message with MiscUtil.mixHash, and adds the items hash; using the same fields as equals
        // keeps equal results hashing alike.
        int h = MiscUtil.mixHash(MiscUtil.mixHash(Boolean.hashCode(ok) * 31, 31, code), 31, message);
        return Objects.hashCode(items) + h;
    }

    @Override
    public final String toString() {
        // Values are indexed to match the labels split from "a;b;c;d", so the text reads a=ok,
        // b=code, c=message, d=items after the class-name prefix.
        Boolean boxed = ok;
        Object[] values = new Object[4];
        int i = 0;
        values[0] = boxed;
        values[1] = this.code;
        values[2] = this.message;
        values[3] = items;
        String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        Class<SyncListResult> type = SyncListResult.class;
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(type, builder, "[");
        for (; i < names.length; i++) {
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
