/*
 * When a player finishes preparing, resets RelaxService's shared fade animator to run from 0 up to
 * the service's current volume and starts it. It then invokes b() on the service's callback, with
 * no condition checked.
 */
package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class FadeInReadyListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService owner;

    private FadeInReadyListener(RelaxService owner) {
        this.owner = owner;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService owner) {
        return new FadeInReadyListener(owner);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        owner.fadeAnimator.setFloatValues(0.0F, owner.volume);
        owner.fadeAnimator.start();
        owner.mediaSessionCallback.b();
    }
}
