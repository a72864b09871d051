/*
 * Feeds each animated float into SvetluskaView.glowX, the firefly's horizontal centre. The view
 * registers it on attach, and the view's own redraw loop puts the value on screen.
 */
package cz.talsator.relaxmelodies2.ui;

import android.animation.ValueAnimator;

final class GlowXUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final SvetluskaView view;

    private GlowXUpdateListener(SvetluskaView view) {
        this.view = view;
    }

    public final static ValueAnimator.AnimatorUpdateListener create(SvetluskaView view) {
        return new GlowXUpdateListener(view);
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        view.glowX = (float) animation.getAnimatedValue();
    }
}
