package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class ConditionalFadeInListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService$5 owner;
    private final boolean autoStart;

    private ConditionalFadeInListener(RelaxService$5 owner, boolean autoStart) {
        this.owner = owner;
        this.autoStart = autoStart;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService$5 owner, boolean autoStart) {
        return new ConditionalFadeInListener(owner, autoStart);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // autoStart is fixed at creation; when false the fade animator is left untouched and only
        // owner.c() runs, so nothing fades in.
        if (autoStart) {
            owner.this$0.fadeInAnimator.setFloatValues(0.0F, owner.this$0.volume);
            owner.this$0.fadeInAnimator.start();
            owner.b();
        } else {
            owner.c();
        }
    }
}
