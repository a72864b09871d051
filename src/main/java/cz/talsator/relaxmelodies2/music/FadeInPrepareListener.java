package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class FadeInPrepareListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService$5 owner;

    private FadeInPrepareListener(RelaxService$5 owner) {
        this.owner = owner;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService$5 owner) {
        return new FadeInPrepareListener(owner);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // The ramp always starts at 0, so playback begins silent and rises to the volume read at
        // this moment.
        owner.this$0.fadeInAnimator.setFloatValues(0.0F, owner.this$0.volume);
        owner.this$0.fadeInAnimator.start();
        owner.b();
    }
}
