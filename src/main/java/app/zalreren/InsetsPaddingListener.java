/*
 * Pads a view so its content clears the system bars, adding the insets to base padding fixed at
 * construction. It then consumes the insets so child views do not apply them again. The right edge
 * reuses the left base, so horizontal base padding is symmetric. Mode 0 and the default mode pad
 * all four edges from the status bars, navigation bars and display cutout, while mode 1 adds only
 * the bottom navigation-bar inset. On API 30 and up the typed Insets API is used; older devices
 * fall back to system-window insets.
 */
package app.zalreren;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int mode;
    public final int left;
    public final int top;
    public final int bottom;

    public InsetsPaddingListener(int left, int top, int bottom, int mode) {
        this.mode = mode;
        this.left = left;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.mode) {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                    // Example: a top base of 8 with a 24 status-bar inset gives top padding 32.
                    view.setPadding(this.left + insets.left, this.top + insets.top, this.left + insets.right, this.bottom + insets.bottom);
                    return WindowInsets.CONSUMED;
                }
                view.setPadding(this.left + windowInsets.getSystemWindowInsetLeft(), this.top + windowInsets.getSystemWindowInsetTop(), this.left + windowInsets.getSystemWindowInsetRight(), this.bottom + windowInsets.getSystemWindowInsetBottom());
                return windowInsets.consumeSystemWindowInsets();
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Only the bottom edge grows; left, top and right keep their base values
                    // whatever the status bar or cutout.
                    view.setPadding(this.left, this.top, this.left, this.bottom + windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom);
                    return WindowInsets.CONSUMED;
                }
                view.setPadding(this.left, this.top, this.left, this.bottom + windowInsets.getSystemWindowInsetBottom());
                return windowInsets.consumeSystemWindowInsets();
            default:
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.R) {
                    Insets systemInsets = windowInsets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                    view.setPadding(systemInsets.left + this.left, this.top + systemInsets.top, this.left + systemInsets.right, this.bottom + systemInsets.bottom);
                    return WindowInsets.CONSUMED;
                }
                int insetLeft = windowInsets.getSystemWindowInsetLeft();
                int insetTop = windowInsets.getSystemWindowInsetTop();
                int insetRight = windowInsets.getSystemWindowInsetRight();
                int insetBottom = windowInsets.getSystemWindowInsetBottom();
                // Keep the content out of the display cutout's unsafe area as well
                if (sdkInt >= Build.VERSION_CODES.P) {
                    // Each edge takes the larger of the system-window inset and the cutout safe
                    // inset: a left base of 16, window inset 0 and cutout safe left 80 give left
                    // padding 96.
                    DisplayCutout cutout = windowInsets.getDisplayCutout();
                    if (cutout != null) {
                        insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
                        insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
                        insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
                        insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
                    }
                }
                view.setPadding(insetLeft + this.left, this.top + insetTop, this.left + insetRight, this.bottom + insetBottom);
                return windowInsets.consumeSystemWindowInsets();
        }
    }
}
