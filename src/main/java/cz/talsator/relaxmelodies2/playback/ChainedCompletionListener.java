/*
 * Completion listener that plays the next clip of a sequence through the owning player. It always
 * plays resIds[1] without requesting focus. It passes play the listener stored at listeners[1],
 * read from the shared array only when the first clip ends.
 */
package cz.talsator.relaxmelodies2.playback;

import android.media.MediaPlayer;

final class ChainedCompletionListener implements MediaPlayer.OnCompletionListener {
    private final BasePlayer basePlayer;
    private final int[] resIds;
    private final int index;
    private final boolean requestFocus;
    private final MediaPlayer.OnCompletionListener[] listeners;

    public static MediaPlayer.OnCompletionListener create(
            BasePlayer basePlayer, int[] resIds, MediaPlayer.OnCompletionListener[] listeners) {
        return new ChainedCompletionListener(basePlayer, resIds, listeners);
    }

    private ChainedCompletionListener(BasePlayer basePlayer, int[] resIds,
            MediaPlayer.OnCompletionListener[] listeners) {
        this.basePlayer = basePlayer;
        this.resIds = resIds;
        this.index = 1;
        this.requestFocus = false;
        this.listeners = listeners;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        basePlayer.play(resIds[index], requestFocus, listeners[index]);
    }
}
