/*
 * Scroll view whose measured height is capped at a dp limit, converted to pixels through the
 * activity.
 */
package app.actions;

import android.view.View;
import android.widget.ScrollView;

import com.telteto.app.MainActivity;

import java.util.List;

public final class LimitedScrollView extends ScrollView {

    public final MainActivity activity;
    public final int heightLimit;

    /**
     * owner supplies the dp conversion, while context is what the ScrollView itself is created
     * with.
     */
    public LimitedScrollView(MainActivity owner, MainActivity context, int dp) {
        super(context);
        this.activity = owner;
        this.heightLimit = dp;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeightPx = activity.dp(heightLimit);
        int newHeightSpec;

        // An EXACTLY or AT_MOST parent yields the smaller of the cap and the parent size;
        // UNSPECIFIED uses the cap alone. The spec passed on is always AT_MOST. Example: the cap
        // converts to 900 px and the parent offers 600, giving AT_MOST 600; with UNSPECIFIED it is
        // AT_MOST 900.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            newHeightSpec = Math.min(maxHeightPx, parentHeight);
        } else {
            newHeightSpec = maxHeightPx;
        }

        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(newHeightSpec, View.MeasureSpec.AT_MOST));
    }
}
