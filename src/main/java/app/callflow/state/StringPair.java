/*
 * Holds a key string and a value string as one value object, compared and hashed on both fields,
 * with null allowed in either.
 */
package app.callflow.state;

public final class StringPair extends RecordBase {
    public final String key;
    public final String value;

    public StringPair(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof StringPair && java.util.Objects.equals(this.key, ((StringPair) o).key) && java.util.Objects.equals(this.value, ((StringPair) o).value);
    }

    @Override
    public final int hashCode() {
        // For example, key "a" (hash 97) and value "b" (hash 98) give 97*31+98 = 3105. A null
        // field counts as 0.
        return (java.util.Objects.hashCode(this.key) * 31 + java.util.Objects.hashCode(this.value));
    }

    @Override
    public final String toString() {
        final java.lang.Object[] values = new java.lang.Object[]{this.key, this.value};
        // The labels a and b replace the names key and value, so ("x", "y") prints as a=x, b=y].
        final java.lang.String[] names = "a;b".length() == 0 ? new java.lang.String[0] : "a;b".split(";");
        final java.lang.StringBuilder sb = new java.lang.StringBuilder();
        app.actions.MiscUtil.appendClassName(StringPair.class, sb, "[");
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
