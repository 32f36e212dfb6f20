package app.actions;

import android.view.View;

import com.telteto.app.MainActivity;

public final class ScrollListener implements View.OnScrollChangeListener {
    public final MainActivity activity;

    public ScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Recomputed on every scroll change. It reads scrollView.getScrollY() rather than the
        // scrollY argument.
        MainActivity mainActivity = this.activity;
        // Near the bottom when less than 44dp of content remains below the visible area.
        mainActivity.autoScroll = mainActivity.contentContainer.getHeight() - mainActivity.scrollView.getHeight() - mainActivity.scrollView.getScrollY() <= mainActivity.dp(44);
    }
}
