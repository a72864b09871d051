/*
 * Holds a service and an inner prepared listener. Once a MediaPlayer is prepared, it passes all
 * three to RelaxService.onDelegatedPrepared. The wrapper never calls the inner listener itself, so
 * whether and when that listener runs is decided there.
 */
package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class DelegatingPreparedListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService service;
    private final MediaPlayer.OnPreparedListener listener;

    private DelegatingPreparedListener(RelaxService service, MediaPlayer.OnPreparedListener listener) {
        this.service = service;
        this.listener = listener;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService service, MediaPlayer.OnPreparedListener listener) {
        return new DelegatingPreparedListener(service, listener);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        RelaxService.onDelegatedPrepared(service, listener, mediaPlayer);
    }
}
