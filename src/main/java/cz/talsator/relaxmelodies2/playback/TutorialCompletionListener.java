/*
 * Completion listener that logs tutorial_complete with no parameters when its clip ends.
 * AmbientPlayer attaches it after the instructions clip of the first-start greeting.
 */
package cz.talsator.relaxmelodies2.playback;

import android.media.MediaPlayer;

final class TutorialCompletionListener implements MediaPlayer.OnCompletionListener {
    private final AmbientPlayer player;

    private TutorialCompletionListener(AmbientPlayer player) {
        this.player = player;
    }

    public static MediaPlayer.OnCompletionListener create(AmbientPlayer player) {
        return new TutorialCompletionListener(player);
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        player.analytics.logEvent("tutorial_complete", null);
    }
}
