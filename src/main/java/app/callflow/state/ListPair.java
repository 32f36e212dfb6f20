/*
 * Pairs two lists as a value object whose equals, hashCode and toString use both fields. The
 * references are stored as given, so the results follow the lists' current contents.
 */
package app.callflow.state;

import java.util.List;

public final class ListPair extends RecordBase {
    public final List first;
    public final List second;

    public ListPair(List first, List second) {
        super();
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof ListPair && java.util.Objects.equals(this.first, ((ListPair) o).first) && java.util.Objects.equals(this.second, ((ListPair) o).second);
    }

    @Override
    public final int hashCode() {
        // Uses first*31 + second, with null counting as 0. For example, hashes 2 and 5 give 67,
        // and two null lists give 0.
        return (java.util.Objects.hashCode(this.first) * 31 + java.util.Objects.hashCode(this.second));
    }

    @Override
    public final String toString() {
        final java.lang.Object[] values = new java.lang.Object[]{this.first, this.second};
        final java.lang.String[] names = "a;b".length() == 0 ? new java.lang.String[0] : "a;b".split(";");
        final java.lang.StringBuilder sb = new java.lang.StringBuilder();
        app.actions.MiscUtil.appendClassName(ListPair.class, sb, "[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
