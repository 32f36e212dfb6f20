/*
 * A LinearLayout tile whose accessibility class name is always that of Button, whatever variant it
 * was given.
 */
package app.voice;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

/** Announces the tile as a button to accessibility services. */
public final class AccessibleLayout extends LinearLayout {
    public final int variant;
    public AccessibleLayout(Context context, int variant) {
        super(context);
        this.variant = variant;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Every branch, default included, returns Button's class name, so variant does not change
        // the result; VoicePicker builds each tile with variant 0.
        switch (variant) {
        default:
            return Button.class.getName();
        case 1:
            return Button.class.getName();
        case 2:
            return Button.class.getName();
        case 3:
            return Button.class.getName();
        case 0:
            return Button.class.getName();
        }
    }
}
