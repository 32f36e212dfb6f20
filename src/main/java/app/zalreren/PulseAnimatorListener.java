/*
 * Drives two pulses from one animator value, with the second view running half a cycle behind the
 * first.
 */
package app.zalreren;

import android.animation.ValueAnimator;
import android.view.View;

public final class PulseAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final View scaleView;
    public final View pulseView;

    public PulseAnimatorListener(View scaleView, View pulseView) {
        this.scaleView = scaleView;
        this.pulseView = pulseView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        // For values from 0 to 1, scale runs from 0.88 to 1.12 while alpha falls from 0.7 to 0.
        float scale = 0.88f + (0.24f * value);
        this.scaleView.setScaleX(scale);
        this.scaleView.setScaleY(scale);
        this.scaleView.setAlpha(Math.max(0.0f, (1.0f - value) * 0.7f));
        // Value 0 gives a phase of 0.5 and scale 1.01; value 0.5 wraps to 0 and scale 0.92.
        float halfValue = (0.5f + value) % 1.0f;
        float halfScale = 0.92f + (0.18f * halfValue);
        this.pulseView.setScaleX(halfScale);
        this.pulseView.setScaleY(halfScale);
        this.pulseView.setAlpha(((1.0f - Math.abs((value * 2.0f) - 1.0f)) * 0.35f) + 0.35f);
    }
}
