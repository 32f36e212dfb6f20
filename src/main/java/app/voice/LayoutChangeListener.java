/*
 * Reacts to layout changes for two owners, chosen by kind. For kind 0 it derives the voice
 * picker's tile width from the scroller's inner width. It then posts a ScrollRunnable: a resize
 * when that width changed, otherwise a centering pass if one is still pending. For any other kind
 * it posts a MainActivityTask of kind 2 to the activity's content container, but only when the
 * bottom edge moved and autoScroll is on.
 */
package app.voice;

import android.view.View;

import com.telteto.app.MainActivity;

import java.util.List;

import app.actions.MainActivityTask;

/**
 * Layout-change listener for the voice picker's scroller (kind 0) and for a
 * view of the main activity (any other kind).
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final int kind;
    /**
     * Must be a VoicePicker for kind 0 and a MainActivity otherwise; the casts below throw
     * ClassCastException on a mismatch.
     */
    public final Object owner;

    public LayoutChangeListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
            switch (kind) {
            case 0: {
                VoicePicker picker = (VoicePicker) owner;
                // Example: right - left of 1080 with 20 px padding on each side leaves 1040, and
                // 1040 / 4.5 rounds to 231.
                int available = right - left - view.getPaddingLeft() - view.getPaddingRight();
                if (available > 0) {
                    // 4.5 tiles across the available width, so the next one peeks in.
                    int width = Math.round(available / 4.50f);
                    // The resize is posted, not run inline, so tile layout params are changed
                    // after this layout pass finishes.
                    if (width != picker.itemWidth) {
                        picker.itemWidth = width;
                        view.post(new ScrollRunnable(picker, 0));
                    } else if (picker.scrollPending) {
                        // Width unchanged: serve a centering request left by a rebuild, if any.
                        view.post(new ScrollRunnable(picker, 1));
                    }
                }
                break;
            }
            default:
                MainActivity activity = (MainActivity) owner;
                // Only a moved bottom edge counts; changes to the other edges alone are ignored.
                if (bottom != oldBottom) {
                    if (activity.autoScroll) {
                        activity.contentContainer.post(new MainActivityTask(activity, 2));
                    }
                }
                break;
            }
    }
}
