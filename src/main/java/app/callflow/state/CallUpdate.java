/*
 * Pairs a Call snapshot with a long timestamp. Equality, hash and text form all use both fields.
 */
package app.callflow.state;

import java.util.Objects;

import app.actions.MiscUtil;

public final class CallUpdate extends RecordBase
{
    public final Call call;
    public final long timestamp;
    
    public CallUpdate(final Call call, final long timestamp) {
        super();
        this.call = call;
        this.timestamp = timestamp;
    }
    
    @Override
    public final boolean equals(final Object o) {
        boolean equals;
        if (o instanceof CallUpdate) {
            equals = (this.timestamp == ((CallUpdate)o).timestamp && Objects.equals(this.call, ((CallUpdate)o).call));
        }
        else {
            equals = false;
        }
        return equals;
    }
    
    @Override
    public final int hashCode() {
        // Multiplies the timestamp hash by 31 and adds the call's hash; a null call contributes 0.
        return Long.hashCode(this.timestamp) * 31 + Objects.hashCode(this.call);
    }
    
    @Override
    public final String toString() {
        final Long n = this.timestamp;
        final Object[] values = new Object[] { this.call, n };
        final String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        }
        else {
            // The two labels pair by index with call and timestamp. For example, timestamp 5 with
            // a null call reads a=null, b=5.
            names = "a;b".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(CallUpdate.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // A comma goes only between the two pairs.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
