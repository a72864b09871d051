package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class ConditionalFadeInListener2 implements MediaPlayer.OnPreparedListener {

    private final RelaxService$5 owner;
    private final boolean autoStart;

    private ConditionalFadeInListener2(RelaxService$5 owner, boolean autoStart) {
        this.owner = owner;
        this.autoStart = autoStart;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService$5 owner, boolean autoStart) {
        return new ConditionalFadeInListener2(owner, autoStart);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // With autoStart false the volume ramp is skipped entirely and owner.c() runs instead of
        // owner.b().
        if (autoStart) {
            owner.this$0.fadeInAnimator.setFloatValues(0.0F, owner.this$0.volume);
            owner.this$0.fadeInAnimator.start();
            owner.b();
        } else {
            owner.c();
        }
    }
}
