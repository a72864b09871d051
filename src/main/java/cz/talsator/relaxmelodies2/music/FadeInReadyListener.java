package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class FadeInReadyListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService$5 owner;

    private FadeInReadyListener(RelaxService$5 owner) {
        this.owner = owner;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService$5 owner) {
        return new FadeInReadyListener(owner);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // The values are reset before every start, so a reused animator never keeps an earlier
        // target volume.
        owner.this$0.fadeInAnimator.setFloatValues(0.0F, owner.this$0.volume);
        owner.this$0.fadeInAnimator.start();
        owner.b();
    }
}
