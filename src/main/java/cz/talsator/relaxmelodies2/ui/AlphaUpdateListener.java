/*
 * Copies each value of the view's int alpha animator into SvetluskaView.alpha. Nothing is drawn
 * here; onDraw reads the field on its next frame.
 */
package cz.talsator.relaxmelodies2.ui;

import android.animation.ValueAnimator;

final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final SvetluskaView view;

    private AlphaUpdateListener(SvetluskaView view) {
        this.view = view;
    }

    public final static ValueAnimator.AnimatorUpdateListener create(SvetluskaView view) {
        return new AlphaUpdateListener(view);
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        view.alpha = (int) animation.getAnimatedValue();
    }
}
