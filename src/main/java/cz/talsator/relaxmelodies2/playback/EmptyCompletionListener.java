/*
 * One shared instance, returned by getInstance, whose completion callback does nothing.
 */
package cz.talsator.relaxmelodies2.playback;

import android.media.MediaPlayer;

final class EmptyCompletionListener implements MediaPlayer.OnCompletionListener {
    private static final EmptyCompletionListener INSTANCE = new EmptyCompletionListener();

    public static MediaPlayer.OnCompletionListener getInstance() {
        return INSTANCE;
    }

    /**
     * A private constructor keeps INSTANCE the only object.
     */
    private EmptyCompletionListener() {}

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {}
}
