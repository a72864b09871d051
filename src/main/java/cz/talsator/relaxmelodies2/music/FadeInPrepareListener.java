/*
 * Prepared callback that fades in with no condition. It points the service's fade animator from
 * silence (0) to the service's volume at that moment, starts it, then calls the callback's b().
 */
package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class FadeInPrepareListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService owner;

    private FadeInPrepareListener(RelaxService owner) {
        this.owner = owner;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService owner) {
        return new FadeInPrepareListener(owner);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        owner.fadeAnimator.setFloatValues(0.0F, owner.volume);
        owner.fadeAnimator.start();
        owner.mediaSessionCallback.b();
    }
}
