package ui;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    public final int maxHeight;

    public MaxHeightScrollView(Activity activity, int n) {
        super(activity);
        this.maxHeight = n;
    }

    // Limits the measured height to maxHeight.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int min = Math.min(this.maxHeight, View.MeasureSpec.getSize(heightMeasureSpec));
        View.MeasureSpec.getMode(heightMeasureSpec);
        // With maxHeight 400 and 1000 offered, the view measures at most 400, and less if the
        // content is shorter.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(min, View.MeasureSpec.AT_MOST));
    }
}
