package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class ConditionalFadeInListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService owner;
    private final boolean autoStart;

    private ConditionalFadeInListener(RelaxService owner, boolean autoStart) {
        this.owner = owner;
        this.autoStart = autoStart;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService owner, boolean autoStart) {
        return new ConditionalFadeInListener(owner, autoStart);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // autoStart is fixed at creation; when false the fade animator is left untouched and only
        // the callback's c() runs, so nothing fades in.
        if (autoStart) {
            owner.fadeAnimator.setFloatValues(0.0F, owner.volume);
            owner.fadeAnimator.start();
            owner.mediaSessionCallback.b();
        } else {
            owner.mediaSessionCallback.c();
        }
    }
}
