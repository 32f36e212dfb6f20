/*
 * Bundles two lists and a label into one value object whose equals, hashCode and toString all
 * cover the same three fields. The constructor keeps the given references, so equality follows the
 * lists' current contents.
 */
package app.callflow.state;

import java.util.List;

public final class LabeledPairList extends RecordBase {
    public final List first;
    public final List second;
    public final String label;

    public LabeledPairList(List first, List second, String label) {
        super();
        this.first = first;
        this.second = second;
        this.label = label;
    }

    @Override
    public final boolean equals(final Object o) {
        // A null argument fails the instanceof test, so the result is false. A null field matches
        // only a null field, through Objects.equals.
        return o instanceof LabeledPairList && java.util.Objects.equals(this.first, ((LabeledPairList) o).first) && java.util.Objects.equals(this.second, ((LabeledPairList) o).second) && java.util.Objects.equals(this.label, ((LabeledPairList) o).label);
    }

    @Override
    public final int hashCode() {
        return (((java.util.Objects.hashCode(this.first) * 31 + java.util.Objects.hashCode(this.second)) * 31 + java.util.Objects.hashCode(this.label)));
    }

    @Override
    public final String toString() {
        final java.lang.Object[] values = new java.lang.Object[]{this.first, this.second, this.label};
        // Prints the labels a, b and c instead of the field names. Each label pairs by index with
        // the values array, so both arrays must keep the same length.
        final java.lang.String[] names = "a;b;c".length() == 0 ? new java.lang.String[0] : "a;b;c".split(";");
        final java.lang.StringBuilder sb = new java.lang.StringBuilder();
        app.actions.MiscUtil.appendClassName(LabeledPairList.class, sb, "[");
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
