/*
 * Feeds each animated float into SvetluskaView.glowY, the firefly's vertical centre. The view
 * registers it on attach, and the view's own redraw loop puts the value on screen.
 */
package cz.talsator.relaxmelodies2.ui;

import android.animation.ValueAnimator;

final class GlowYUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final SvetluskaView view;

    private GlowYUpdateListener(SvetluskaView view) {
        this.view = view;
    }

    public final static ValueAnimator.AnimatorUpdateListener create(SvetluskaView view) {
        return new GlowYUpdateListener(view);
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        view.glowY = (float) animation.getAnimatedValue();
    }
}
