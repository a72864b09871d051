/*
 * Adapts ValueAnimator frame updates onto RelaxService: each frame is handed, together with the
 * animator that produced it, to the static RelaxService.onFadeUpdate for the service held here.
 */
package cz.talsator.relaxmelodies2.music;

import android.animation.ValueAnimator;

final class AnimatorUpdateForwarder implements ValueAnimator.AnimatorUpdateListener {

    private final RelaxService service;

    private AnimatorUpdateForwarder(RelaxService service) {
        this.service = service;
    }

    public static ValueAnimator.AnimatorUpdateListener create(RelaxService service) {
        return new AnimatorUpdateForwarder(service);
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        RelaxService.onFadeUpdate(service, animator);
    }
}
