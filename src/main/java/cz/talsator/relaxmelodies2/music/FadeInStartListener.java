/*
 * Unconditional fade-in on preparation. The service's shared fadeAnimator is given the range 0 to
 * owner.volume, read when the callback fires, and is started before the callback's b() is called.
 */
package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class FadeInStartListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService owner;

    private FadeInStartListener(RelaxService owner) {
        this.owner = owner;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService owner) {
        return new FadeInStartListener(owner);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // Fade the volume in from silence, then continue playback
        owner.fadeAnimator.setFloatValues(0.0F, owner.volume);
        owner.fadeAnimator.start();
        owner.mediaSessionCallback.b();
    }
}
