/*
 * Immutable description of one selectable action: a label, a description, checked and destructive
 * flags, and the Runnable to run. Equality, hashing and the text form all use the same five
 * fields, so options with equal fields compare equal and hash alike.
 */
package ui;

import java.util.Objects;

import app.callflow.state.MapPutHelper;

import app.actions.MiscUtil;

public final class ActionOption extends MapPutHelper {
    public final String label;
    public final String description;
    public final boolean checked;
    public final boolean destructive;
    public final Runnable action;

    public ActionOption(String label, String description, boolean checked, boolean destructive, Runnable action) {
        this.label = label;
        this.description = description;
        this.checked = checked;
        this.destructive = destructive;
        this.action = action;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ActionOption) {
            ActionOption that = (ActionOption) o;
            // The flags are compared first. Label, description and action go through
            // Objects.equals, so a null field matches only null.
            return checked == that.checked && destructive == that.destructive && Objects.equals(label, that.label) && Objects.equals(description, that.description) && Objects.equals(action, that.action);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash starts from checked alone: true gives 1231*31 = 38161 and false gives 1237*31 =
        // 38347.
        int result = Boolean.hashCode(checked) * 31;
        // 961 is 31 squared: one factor for destructive and one for the step before label. For
        // example, checked true and destructive false give (1231*31 + 1237) * 961 before label and
        // description are mixed in.
        result = MiscUtil.mixHash(MiscUtil.mixHash((Boolean.hashCode(destructive) + result) * 961, 31, label), 31, description);
        // A null action adds 0 to the hash.
        return Objects.hashCode(action) + result;
    }

    @Override
    public final String toString() {
        // Fields are listed under their short keys, in declaration order.
        Object[] values = new Object[5];
        values[0] = label;
        values[1] = description;
        values[2] = checked;
        values[3] = destructive;
        values[4] = action;
        String[] keys;
        if ("a;b;c;d;e".length() == 0) {
            keys = new String[0];
        } else {
            keys = "a;b;c;d;e".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(ActionOption.class, builder, "[");
        // Keys a to e line up with the values by index, so adding a field means extending both the
        // key string and the array.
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
