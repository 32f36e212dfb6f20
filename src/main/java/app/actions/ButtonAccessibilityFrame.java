/*
 * A frame layout that tells accessibility services it is a Button, so screen readers announce it
 * as one.
 */
package app.actions;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;

public final class ButtonAccessibilityFrame extends FrameLayout {
    
    public ButtonAccessibilityFrame(final Context context) {
        super(context);
    }
    
    @Override
    public final CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }
}
