/*
 * Base for the app's audio players: it wraps a context and owns one MediaPlayer and one
 * audio-focus listener. play resets the player and prepares it synchronously. It can request
 * transient, duckable focus, then installs a completion listener and starts the clip. The
 * one-argument form requests focus and gives it back when the clip ends. playSequence chains two
 * clips through completion listeners that call play again. The focus listener shares the
 * MediaPlayer and pauses, lowers or resumes it as focus changes.
 */
package cz.talsator.relaxmelodies2.playback;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import cz.talsator.relaxmelodies2.RelaxApplication;

import java.io.IOException;

public abstract class BasePlayer extends ContextWrapper {
    private static final String TAG = BasePlayer.class.getSimpleName();
    private final AudioFocusListener focusListener = new AudioFocusListener();
    /**
     * Field initializers run after super(context), so getSystemService already has a base context
     * here.
     */
    private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    protected final FirebaseAnalytics analytics;

    public final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Default completion listener for play(resId). It gives back the focus that play requested, so
     * other audio can return to normal.
     */
    final MediaPlayer.OnCompletionListener abandonFocusListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mediaPlayer) {
            audioManager.abandonAudioFocus(focusListener);
        }
    };

    public final MediaPlayer.OnCompletionListener emptyCompletionListener = EmptyCompletionListener.getInstance();

    public BasePlayer(Context context) {
        super(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Runs on the caller's thread. reset clears the previous source so the one MediaPlayer can be
     * reused, and prepare blocks until the clip is ready. An IOException from the source is
     * rethrown unchecked.
     */
    public final void play(int resId, boolean requestFocus, MediaPlayer.OnCompletionListener completionListener) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, RelaxApplication.getRawResourceUri(resId, this));
            mediaPlayer.prepare();
            // Each clip starts at full volume, also when the last one ended ducked and gave up
            // focus before a GAIN could restore it.
            mediaPlayer.setVolume(1f, 1f);

            // The request is transient and allows ducking, so other apps may lower their audio
            // rather than stop it.
            if (requestFocus) {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }

            // A null listener leaves the previously set one in place, so that listener fires again
            // when this clip ends.
            if (completionListener != null) {
                mediaPlayer.setOnCompletionListener(completionListener);
            }

            mediaPlayer.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    final void play(int resId) {
        play(resId, true, abandonFocusListener);
    }

    /** Plays the first two tracks in a row without requesting audio focus; the given listener runs after the second one. */
    final void playSequence(MediaPlayer.OnCompletionListener lastCompletionListener, int... resIds) {
        // The array is filled from the end so listeners[1] exists before listener 0 is built. The
        // chained listener keeps this same array and reads it only when the first clip ends. For
        // example, with resIds {A, B}, A plays first, then listener 0 plays B with the caller's
        // listener. resIds needs at least two entries.
        final MediaPlayer.OnCompletionListener[] listeners = new MediaPlayer.OnCompletionListener[2];

        for (int i = listeners.length - 1; i >= 0; i--) {
            if (i > 0) {
                listeners[i] = lastCompletionListener;
                Log.d(TAG, "Set listener " + i + " to " + listeners[i]);
            } else {
                listeners[i] = ChainedCompletionListener.create(this, resIds, listeners);
                Log.d(TAG, "Set listener " + i + " to " + listeners[i]);
            }
        }

        play(resIds[0], false, listeners[0]);
    }

    /**
     * Gives focus back, then stops. A stopped MediaPlayer has to be reset before reuse, and play
     * does that.
     */
    public final void stop() {
        audioManager.abandonAudioFocus(focusListener);
        mediaPlayer.stop();
    }

    /**
     * The MediaPlayer cannot be used after release. Subclasses override this to free their own
     * players as well.
     */
    public void release() {
        mediaPlayer.release();
    }

    /**
     * Reacts to focus changes on the shared mediaPlayer. ducked records a transient loss, so a
     * later GAIN knows whether to call start.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private boolean ducked;
        private final String tag = TAG + "AudioFocus";

        @Override
        public final void onAudioFocusChange(int focusChange) {
            try {
                switch (focusChange) {
                    // Restores full volume. start runs only after a transient loss set ducked, so
                    // a clip that was never interrupted is left alone.
                    case AudioManager.AUDIOFOCUS_GAIN: {
                        FirebaseCrash.logcat(Log.DEBUG, tag, "Gained");
                        mediaPlayer.setVolume(1f, 1f);
                        if (ducked) {
                            mediaPlayer.start();
                        }
                        ducked = false;
                        break;
                    }

                    // Permanent loss: the clip is rewound and focus given up. ducked is cleared so
                    // a later GAIN does not restart the clip.
                    case AudioManager.AUDIOFOCUS_LOSS: {
                        FirebaseCrash.logcat(Log.DEBUG, tag, "Lost");
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                        audioManager.abandonAudioFocus(this);
                        ducked = false;
                        break;
                    }

                    // Rewinds, so a later GAIN replays the clip from its start rather than from
                    // where it paused.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                        FirebaseCrash.logcat(Log.DEBUG, tag, "Transiently lost");
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                        ducked = true;
                        break;
                    }

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                        FirebaseCrash.logcat(Log.DEBUG, tag, "Duck");
                        ducked = true;
                        // Stays at a quarter of full volume until GAIN or the next clip restores 1.
                        mediaPlayer.setVolume(0.25f, 0.25f);
                        break;
                    }

                    default: {
                        FirebaseCrash.logcat(Log.WARN, tag, "Unhandled audio focus change " + focusChange);
                        break;
                    }
                }
            } catch (IllegalStateException e) {
                Log.w(tag, e);
            }
        }
    }
}
