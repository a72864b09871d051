package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class FadeInStartListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService$5 owner;

    private FadeInStartListener(RelaxService$5 owner) {
        this.owner = owner;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService$5 owner) {
        return new FadeInStartListener(owner);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // Fade the volume in from silence, then continue playback
        owner.this$0.fadeInAnimator.setFloatValues(0.0F, owner.this$0.volume);
        // The end value is read when preparation finishes, so a volume change made while preparing
        // is still the fade target.
        owner.this$0.fadeInAnimator.start();
        owner.b();
    }
}
