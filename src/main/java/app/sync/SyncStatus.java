/*
 * Immutable outcome holding a success flag, an error code and a message, with equals, hashCode and
 * toString all built from those three fields so equal statuses hash alike and print alike.
 */
package app.sync;

import java.util.Objects;

import app.callflow.state.MapPutHelper;

import app.actions.MiscUtil;

/**
 * 동기화 상태 정보.
 */
public final class SyncStatus extends MapPutHelper {
    public final boolean ok;
    public final String code;
    public final String message;

    public SyncStatus(boolean ok, String code, String message) {
        this.ok = ok;
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof SyncStatus) {
            SyncStatus other = (SyncStatus) o;
            if (ok == other.ok && Objects.equals(code, other.code) && Objects.equals(message, other.message)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts from the ok hash times 31 (1237 * 31 = 38347 when false), mixes in code with
        // MiscUtil.mixHash, then adds the message hash.
        int h = MiscUtil.mixHash(Boolean.hashCode(ok) * 31, 31, code);
        return Objects.hashCode(message) + h;
    }

    @Override
    public final String toString() {
        // Labels split from "a;b;c" pair by index with the values, giving a=ok, b=code, c=message
        // after the class-name prefix and a closing "]".
        Boolean boxed = ok;
        Object[] values = new Object[3];
        int i = 0;
        values[0] = boxed;
        values[1] = this.code;
        values[2] = this.message;
        String[] names;
        if ("a;b;c".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c".split(";");
        }
        Class<SyncStatus> type = SyncStatus.class;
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
