/*
 * Value holder for the container, button and title views of one list row. Its equality, hashing
 * and text form are all built from those three fields.
 */
package app.actions;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callflow.state.MapPutHelper;

import java.util.Objects;

public final class ListItemViews extends MapPutHelper {
    public final LinearLayout container;
    public final ImageButton button;
    public final TextView title;

    public ListItemViews(LinearLayout linearLayout, ImageButton imageButton, TextView textView) {
        this.container = linearLayout;
        this.button = imageButton;
        this.title = textView;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Equal only to another ListItemViews whose three views are pairwise equal. Objects.equals
        // lets any of them be null on either side.
        if (obj instanceof ListItemViews) {
            ListItemViews listItemViews = (ListItemViews) obj;
            if (Objects.equals(this.container, listItemViews.container) && Objects.equals(this.button, listItemViews.button) && Objects.equals(this.title, listItemViews.title)) {
                return true;
            }
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike. The result is container·31²
        // + button·31 + title, where null counts as 0 and int overflow wraps.
        return Objects.hashCode(this.title) + ((Objects.hashCode(this.button) + Objects.hashCode(this.container) * 31) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        Object[] values = new Object[]{this.container, this.button, this.title};
        String names = "a;b;c";
        // The labels string is split on ';' and each label is paired with the value at the same
        // index, so labels and values must keep the same order and count. An empty labels string
        // yields no pairs, only the prefix and the closing bracket.
        String[] parts = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(ListItemViews.class, builder, "[");
        for (int i = 0; i < parts.length; i++) {
            builder.append(parts[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != parts.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
