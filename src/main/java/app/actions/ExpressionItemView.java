/*
 * Bundles a card layout, an icon and a label as one value whose equality, hash and text form come
 * from those three views.
 */
package app.actions;

import android.widget.ImageView;
import android.widget.TextView;

import app.callflow.state.MapPutHelper;
import app.voice.AccessibleLayout;

public final class ExpressionItemView extends MapPutHelper {
    public final AccessibleLayout card;
    public final ImageView icon;
    public final TextView label;

    public ExpressionItemView(AccessibleLayout cardView, ImageView imageView, TextView textView) {
        this.card = cardView;
        this.icon = imageView;
        this.label = textView;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ExpressionItemView) {
            ExpressionItemView expressionItemView = (ExpressionItemView) obj;
            // Each field of this object must be non-null, since equals is called on it; the result
            // is true only when all three views match.
            return this.card.equals(expressionItemView.card) && this.icon.equals(expressionItemView.icon) && this.label.equals(expressionItemView.label);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the three hashes with multiplier 31 as ((card * 31) + icon) * 31 + label;
        // hashes 1, 2 and 3 give 1026.
        return this.label.hashCode() + ((this.icon.hashCode() + (this.card.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        Object[] values = {this.card, this.icon, this.label};
        // Splitting yields the names a, b and c, which are paired by index with card, icon and
        // label.
        String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        Class<ExpressionItemView> cls = ExpressionItemView.class;
        StringBuilder sb = new StringBuilder();
        MiscUtil.appendClassName(cls, sb, "[");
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
