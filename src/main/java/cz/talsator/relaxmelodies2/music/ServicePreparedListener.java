/*
 * Forwards a MediaPlayer prepared event to the static RelaxService.onServicePrepared, passing only
 * the held service; the prepared player itself is not passed on.
 */
package cz.talsator.relaxmelodies2.music;

import android.media.MediaPlayer;

final class ServicePreparedListener implements MediaPlayer.OnPreparedListener {

    private final RelaxService service;

    private ServicePreparedListener(RelaxService service) {
        this.service = service;
    }

    public static MediaPlayer.OnPreparedListener create(RelaxService service) {
        return new ServicePreparedListener(service);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        RelaxService.onServicePrepared(service);
    }
}
