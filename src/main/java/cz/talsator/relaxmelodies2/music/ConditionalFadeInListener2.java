/*
 * Prepared callback for RelaxService whose behaviour is fixed by autoStart at construction. When
 * true, it sets the service's shared fade animator to ramp from 0 to the service's volume, starts
 * it, then calls the callback's b(). The volume is read when preparation ends, not when the
 * listener is created.
 */
package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class ConditionalFadeInListener2 implements MediaPlayer.OnPreparedListener {

    private final RelaxService owner;
    private final boolean autoStart;

    private ConditionalFadeInListener2(RelaxService owner, boolean autoStart) {
        this.owner = owner;
        this.autoStart = autoStart;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService owner, boolean autoStart) {
        return new ConditionalFadeInListener2(owner, autoStart);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // With autoStart false the volume ramp is skipped entirely and the callback's c() runs
        // instead of its b().
        if (autoStart) {
            owner.fadeAnimator.setFloatValues(0.0F, owner.volume);
            owner.fadeAnimator.start();
            owner.mediaSessionCallback.b();
        } else {
            owner.mediaSessionCallback.c();
        }
    }
}
