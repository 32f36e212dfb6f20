/*
 * Immutable result of uploading one call record: a success flag, an error code and message, and
 * the record returned. ReplaceSyncTask stores the record locally only when ok is true and the
 * record is non-null. equals, hashCode and toString all cover the same four fields.
 */
package app.sync;

import java.util.Objects;

import app.callflow.state.MapPutHelper;

import app.actions.MiscUtil;

import app.calls.CallRecord;

/**
 * CallRecord 동기화 결과.
 */
public final class SyncRecordResult extends MapPutHelper {
    public final boolean ok;
    public final String code;
    public final String message;
    public final CallRecord record;

    /**
     * record may be null even when ok is true; equals and hashCode go through Objects, so null is
     * handled.
     */
    public SyncRecordResult(boolean ok, String code, String message, CallRecord record) {
        this.ok = ok;
        this.code = code;
        this.message = message;
        this.record = record;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof SyncRecordResult) {
            SyncRecordResult other = (SyncRecordResult) o;
            if (ok == other.ok && Objects.equals(code, other.code) && Objects.equals(message, other.message)
                    && Objects.equals(record, other.record)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the ok hash times 31, then code, then message through MiscUtil.mixHash and adds
        // the record hash, using exactly the fields equals compares so equal results hash alike.
        int h = MiscUtil.mixHash(MiscUtil.mixHash(Boolean.hashCode(ok) * 31, 31, code), 31, message);
        return Objects.hashCode(record) + h;
    }

    @Override
    public final String toString() {
        // Values follow the labels split from "a;b;c;d" by index, producing a=ok, b=code,
        // c=message, d=record between the class-name prefix and "]".
        Boolean boxed = ok;
        Object[] values = new Object[4];
        int i = 0;
        values[0] = boxed;
        values[1] = this.code;
        values[2] = this.message;
        values[3] = record;
        String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        Class<SyncRecordResult> type = SyncRecordResult.class;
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
