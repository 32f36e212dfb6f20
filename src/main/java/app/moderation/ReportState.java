/*
 * Pairs a set of string keys with the list of stored report records, and compares, hashes and
 * prints both as one value.
 */
package app.moderation;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

public final class ReportState extends MapPutHelper {
    public final Set<String> keys;
    public final List<ReportRecord> items;

    @Override
    public final int hashCode() {
        // Null-safe: a null keys or items collection hashes as 0, and two states whose collections
        // are both null are equal.
        return Objects.hashCode(this.keys) * 31 + Objects.hashCode(this.items);
    }

    /**
     * Stores the given collections as passed, without copying them, so later changes made through
     * the caller's references show up in this state.
     */
    public ReportState(Set<String> set, List<ReportRecord> list) {
        this.keys = set;
        this.items = list;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof ReportState)) {
            return false;
        }
        ReportState reportState = (ReportState)object;
        if (Objects.equals(this.keys, reportState.keys) && Objects.equals(this.items, reportState.items)) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        Object[] values = {keys, items};
        // Labels a and b stand for keys and items, in that order.
        String[] names = "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(ReportState.class, builder, "[");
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
