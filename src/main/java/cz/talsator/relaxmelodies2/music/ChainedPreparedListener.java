/*
 * Wraps a MediaPlayer prepared callback. When a player finishes preparing,
 * RelaxService.onChainedPrepared receives the service, the wrapped listener and the player
 * together, and it decides what runs and in what order.
 */
package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class ChainedPreparedListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService service;
    private final MediaPlayer.OnPreparedListener listener;

    private ChainedPreparedListener(RelaxService service, MediaPlayer.OnPreparedListener listener) {
        this.service = service;
        this.listener = listener;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService service, MediaPlayer.OnPreparedListener listener) {
        return new ChainedPreparedListener(service, listener);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        RelaxService.onChainedPrepared(service, listener, mediaPlayer);
    }
}
