/*
 * Plays one of ten bundled raw tracks on musicPlayer while a matching ambient loop plays under it
 * on playerA and playerB, and exposes the tracks and transport controls through mediaSession.
 * onCreate reads each track's duration, title and artist into the static libraryTracks and
 * playQueue lists, registers the callback, applies the saved playback mode and then picks a
 * starting track. Requests from the session, the notification buttons (as onStartCommand actions)
 * and audio-focus changes all end up in mediaSessionCallback. That callback rotates playQueue
 * around currentItem and calls playUri to load the music and ambient players together. The
 * listener given to playUri fires only after both musicPrepared and ambientPrepared are true.
 * Ambient volume is saved per track in SharedPreferences and shaped by an exponential curve in
 * applyVolume, and once unlicensed is set the guarded transport handlers return without acting.
 */
package cz.talsator.relaxmelodies2.music;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.a.al;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.m;
import android.support.v7.app.n;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import cz.talsator.relaxmelodies2.AppUtils;
import cz.talsator.relaxmelodies2.R;
import cz.talsator.relaxmelodies2.RelaxApplication;
import cz.talsator.relaxmelodies2.ui.RelaxActivity;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RelaxService extends android.support.v4.media.e {
    /**
     * Used as the log tag and as the session tag; the mode and audio-focus listeners build their
     * own tags by adding a suffix to it.
     */
    static final String TAG = RelaxService.class.getSimpleName();

    /**
     * Both lists are static, so they outlive a single service instance. onCreate empties them and
     * adds the ten library tracks.
     */
    private static final LinkedList<android.support.v4.media.session.e.e> playQueue = new LinkedList<>();
    /**
     * libraryTracks keeps the fixed library order: album and track modes rebuild playQueue from
     * it, and every browse request is answered with it.
     */
    private static final LinkedList<android.support.v4.media.a.i> libraryTracks = new LinkedList<>();
    /**
     * noisyReceiver is registered with this filter when play starts and unregistered on pause or
     * stop, so unplugging headphones only matters while something is playing.
     */
    private static final IntentFilter noisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Static, so once the "Pirate!" custom action sets it, it stays set for the whole process,
     * even for a new service instance; nothing in this class sets it back to false.
     */
    private static boolean unlicensed = false;
    /**
     * True only on API 21 or 22 when the manufacturer matches "huawei" in any letter case;
     * buildNotification then passes null instead of the media style.
     */
    public static final boolean isHuaweiLollipop = (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) &&
            ("huawei".equalsIgnoreCase(Build.MANUFACTURER));
    /**
     * Holds the transient and was_playing flags written by transient_pause. Play, pause, stop and
     * the skip handlers clear it, so a later focus gain resumes only if no other transport call
     * came in between.
     */
    private final Bundle sessionExtras = new Bundle(2);
    /**
     * The music track player. Its completion listener is swapped to match the playback mode, while
     * the ambient pair runs alongside it.
     */
    private final MediaPlayer musicPlayer = new MediaPlayer();
    /**
     * playUri sets both to false, and each prepared callback sets its own flag. Whichever callback
     * finishes last sees both true and calls the listener passed to playUri.
     */
    boolean musicPrepared, ambientPrepared;
    private PendingIntent contentIntent;
    private AudioManager audioManager;
    private SharedPreferences preferences;
    /**
     * Last focus change seen by audioFocusListener; pause reads it to decide whether to keep
     * focus.
     */
    private int audioFocusState;
    /**
     * playerA and playerB both load the same ambient resource. On API 16 and up they hand off to
     * each other through setNextMediaPlayer for a gapless loop; below that, playerA loops by
     * itself.
     */
    final MediaPlayer playerA = new MediaPlayer();
    final MediaPlayer playerB = new MediaPlayer();
    /**
     * The ambient player currently sounding. Play and pause act only on it, and
     * loopCompletionListener switches it to the other player each time one finishes.
     */
    private MediaPlayer activePlayer = playerA;
    /**
     * Raw ambient level before applyVolume's curve. playUri loads it per track with 0.6 as the
     * default, and the ambient_volume action changes it through RelaxApplication.clamp.
     */
    float volume = 1.0f;
    /**
     * onCreate gives it a one-second duration, an update forwarder and RelaxApplication's
     * interpolator; onFadeUpdate copies an animated value into volume.
     */
    final ValueAnimator fadeAnimator = ValueAnimator.ofFloat();
    /**
     * The item now playing is kept out of playQueue. Each skip puts it at one end of the queue and
     * takes the new current item from the other end, so the queue plus currentItem hold each
     * library track once.
     */
    private android.support.v4.media.session.e.e currentItem;
    android.support.v4.media.session.e mediaSession;

    /**
     * Installed for playback_mode 1, both by preferenceListener and by playUri.
     */
    private final MediaPlayer.OnCompletionListener trackCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // repeat the same track: state 3 is playing
            mediaPlayer.start();
            mediaSession.a(
                    new m.a(mediaSession.e().b())
                            .a(PlaybackState.STATE_PLAYING, mediaPlayer.getCurrentPosition()).a()
            );
        }
    };
    /**
     * Installed for playback modes 0 and 2. When the music finishes, it makes the same controller
     * call as the "next" start action, which rotates the queue to the following track.
     */
    private final MediaPlayer.OnCompletionListener albumCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaSession.e().a().d();
        }
    };
    /**
     * Reacts only to the playback_mode key. onCreate also calls it once directly, so the saved
     * mode is applied before any track is chosen.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        private final String tag = TAG + "Mode";

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            Log.v(tag, "Preference changed: " + key);
            if ("playback_mode".equals(key)) {
                int mode = preferences.getInt("playback_mode", 0);
                switch (mode) {
                    case 0:
                        Log.d(tag, "Mode changed to album");
                        musicPlayer.setOnCompletionListener(albumCompletionListener);

                        for (android.support.v4.media.session.e.e queueItem : playQueue) {
                            Log.v(TAG, "Original: " + queueItem.a().b());
                        }

                        // Album mode rebuilds the queue in library order from libraryTracks, which
                        // undoes any earlier shuffle.
                        playQueue.clear();
                        for (android.support.v4.media.a.i item : libraryTracks) {
                            playQueue.add(new android.support.v4.media.session.e.e(item.a(), Integer.parseInt(item.b())));
                        }

                        // Rotates the rebuilt queue until its head has currentItem's id, then
                        // takes that head out as currentItem, so the queue carries on after the
                        // playing track. Example: with tracks 1 to 10 and 4 playing, 1, 2 and 3
                        // move to the back, 4 is removed, and the queue becomes 5..10,1,2,3.
                        if (currentItem != null && !playQueue.isEmpty()) {
                            android.support.v4.media.session.e.e head;
                            for (head = playQueue.remove();
                                 head.b() != currentItem.b();
                                 head = playQueue.remove()) {
                                playQueue.add(head);
                            }
                            currentItem = head;
                        }

                        mediaSession.a(playQueue);

                        for (android.support.v4.media.session.e.e queueItem : playQueue) {
                            Log.v(TAG, "Restored: " + queueItem.a().b());
                        }
                        break;
                    case 1:
                        Log.d(tag, "Mode changed to track");
                        musicPlayer.setOnCompletionListener(trackCompletionListener);

                        for (android.support.v4.media.session.e.e queueItem : playQueue) {
                            Log.v(TAG, "Original: " + queueItem.a().b());
                        }

                        // Track mode rebuilds the queue and rotates it exactly as album mode does;
                        // only the completion listener differs.
                        playQueue.clear();
                        for (android.support.v4.media.a.i item : libraryTracks) {
                            playQueue.add(new android.support.v4.media.session.e.e(item.a(), Integer.parseInt(item.b())));
                        }

                        if (currentItem != null && !playQueue.isEmpty()) {
                            android.support.v4.media.session.e.e head;
                            for (head = playQueue.remove();
                                 head.b() != currentItem.b();
                                 head = playQueue.remove()) {
                                playQueue.add(head);
                            }
                            currentItem = head;
                        }

                        mediaSession.a(playQueue);

                        for (android.support.v4.media.session.e.e queueItem : playQueue) {
                            Log.v(TAG, "Restored: " + queueItem.a().b());
                        }
                        break;
                    case 2:
                        Log.d(tag, "Mode changed to shuffle");
                        musicPlayer.setOnCompletionListener(albumCompletionListener);
                        // Shuffles the queue as it stands. currentItem is not in the queue, so the
                        // playing track is unaffected and only the order of what follows changes.
                        Collections.shuffle(playQueue);
                        for (android.support.v4.media.session.e.e queueItem : playQueue) {
                            Log.v(tag, "Shuffled: " + queueItem.a().b());
                        }
                        mediaSession.a(playQueue);
                        break;
                    default:
                        Log.wtf(tag, "Unknown mode " + mode);
                }
            }
        }
    };
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.d(TAG, "Headphones disconnected.");
                // Makes the same controller call as the "pause" start action, so unplugging
                // headphones pauses playback.
                mediaSession.e().a().b();
            }
        }
    };
    final android.support.v4.media.session.e.a mediaSessionCallback = new android.support.v4.media.session.e.a() {
        @Override
        public void b() {
            // Play reads currentItem right away, so a track must already be chosen; onCreate makes
            // sure of this before any transport call can arrive.
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Playing " + currentItem.a().b());
            if (!unlicensed) {
                // Ignores the request while the session already reports STATE_PLAYING, so repeated
                // play requests don't register noisyReceiver a second time.
                if (mediaSession.e().b().a() == PlaybackState.STATE_PLAYING) {
                    Log.w(TAG, "We're already playing, ignoring.");
                } else {
                    // Focus is requested before the players start, with AUDIOFOCUS_GAIN on the
                    // music stream; the result is not checked.
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                    registerReceiver(noisyReceiver, noisyIntentFilter);
                    // Only the active ambient player is started. The other one starts through the
                    // setNextMediaPlayer handoff when the active one finishes.
                    musicPlayer.start();
                    activePlayer.start();
                    // Play drops any transient and was_playing flags left over from a transient
                    // pause.
                    sessionExtras.clear();
                    mediaSession.a(new m.a()
                                    .a(PlaybackState.STATE_PLAYING, musicPlayer.getCurrentPosition())
                                    .b(currentItem.b())
                                    .a(567L)
                                    .a()
                    );
                    updateMetadata();

                    // Moves the service to the foreground under notification id 42, using the
                    // notification built from the state just set.
                    startForeground(42, buildNotification());
                }

            }
        }

        @Override
        public void e(String query) {
            // The search term goes to analytics even when unlicensed, before the license guard.
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Playing from search for " + query);

            Bundle params = new Bundle(1);
            params.putString("search_term", query);
            analytics.logEvent("search", params);

            if (!unlicensed) {
                if (!query.isEmpty()) {
                    String lowerCaseQuery;
                    // A few English words are replaced with the spelling used in the track text.
                    // Example: "African drums" contains "africa", so the library is searched for
                    // "afrika". Any other query is used as given, and its case is ignored by
                    // containsIgnoreCase.
                    if (StringUtils.containsIgnoreCase(query, "mantra")) {
                        lowerCaseQuery = "mantry";
                    } else if (StringUtils.containsIgnoreCase(query, "africa")) {
                        lowerCaseQuery = "afrika";
                    } else if (StringUtils.containsIgnoreCase(query, "planet")) {
                        lowerCaseQuery = "planeta";
                    } else if (StringUtils.containsIgnoreCase(query, "rachel")) {
                        lowerCaseQuery = "r\u00e1chel";
                    } else if (StringUtils.containsIgnoreCase(query, "china")) {
                        lowerCaseQuery = "\u010d\u00edna";
                    } else {
                        lowerCaseQuery = query;
                    }
                    // Plays the first library track, in library order, whose first or second text
                    // field contains the term; these are the fields onCreate filled from the title
                    // and artist metadata.
                    for (android.support.v4.media.a.i item : libraryTracks) {
                        if (StringUtils.containsIgnoreCase(item.a().b(), lowerCaseQuery)
                                || StringUtils.containsIgnoreCase(item.a().c(), lowerCaseQuery)) {
                            d(item.b());
                            return;
                        }
                    }

                    // No match: playback stops and STATE_ERROR is reported, with the nothing_found
                    // text formatted with the original query.
                    h();
                    // state 7: error
                    mediaSession.a(new m.a().a(PlaybackState.STATE_ERROR, -1L)
                            .a(String.format(getString(R.string.nothing_found), query))
                            .a(567L)
                            .a());
                } else {
                    // An empty query behaves like the next_and_play custom action.
                    a("next_and_play", null);
                }
            }
        }

        @Override
        public void d(String mediaId) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Playing from media ID " + mediaId);

            if (!unlicensed) {
                // Media ids are raw resource ids as decimal strings, and parseInt throws on
                // anything else; the id becomes the track URI and is handled by b(Uri).
                b(RelaxApplication.getRawResourceUri(Integer.parseInt(mediaId), RelaxService.this));
            }
        }

        @Override
        public void b(Uri uri) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Playing from URI " + uri.toString());

            if (!unlicensed) {
                // Any other URI than a library track's stops playback with an error, as a search
                // that finds nothing does.
                boolean inLibrary = false;
                // Checks every library entry, not stopping at the first match. The result only
                // says whether any track URI equals the one asked for.
                for (android.support.v4.media.a.i item : libraryTracks) {
                    inLibrary |= uri.equals(item.a().f());
                }
                if (!inLibrary) {
                    h();
                    mediaSession.a(new m.a().a(PlaybackState.STATE_ERROR, -1L)
                            .a(String.format(getString(R.string.nothing_found), uri))
                            .a(567L)
                            .a());
                    return;
                }
                // Reports STATE_SKIPPING_TO_QUEUE_ITEM while the queue is rotated and the players
                // reload.
                mediaSession.a(
                        new m.a()
                                .a(567L)
                                .a(PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM, -1L)
                                .a()
                );

                //jump to the uri in the queue
                while (!uri.equals(currentItem.a().f())) {
                    // Each step puts currentItem at the back and takes the head. The membership
                    // check above guarantees a match, so the loop ends within one pass of the
                    // queue.
                    playQueue.add(currentItem);
                    currentItem = playQueue.remove();
                }

                mediaSession.a(playQueue);

                try {
                    // Loads the music and ambient files for the chosen track; an IOException from
                    // setDataSource is rethrown as a RuntimeException.
                    playUri(uri, FadeInStartListener.create(RelaxService.this));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void a(long id) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Skipping to queue item " + id);
            if (!unlicensed) {
                // Queue ids are the resource ids onCreate gave each queue entry, so skipping to
                // one resolves it back to the track URI.
                b(RelaxApplication.getRawResourceUri((int) id, RelaxService.this));
            }
        }

        @Override
        public void c() {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Pausing");
            if (!unlicensed) {
                // The players are paused only while playing, but STATE_PAUSED is reported in every
                // case.
                if (mediaSession.e().b().a() == PlaybackState.STATE_PLAYING) {
                    musicPlayer.pause();
                    activePlayer.pause();
                }
                m.a builder = new m.a()
                        .a(567L);
                try {
                    // getCurrentPosition can throw IllegalStateException when musicPlayer is in a
                    // state where the position can't be read; the state is then reported with
                    // position -1.
                    builder.a(PlaybackState.STATE_PAUSED, musicPlayer.getCurrentPosition());
                } catch (IllegalStateException e) {
                    builder.a(PlaybackState.STATE_PAUSED, -1L);
                }

                sessionExtras.clear();
                mediaSession.a(builder.a());
                // After a transient loss, focus is kept so the later AUDIOFOCUS_GAIN reaches
                // audioFocusListener and can resume playback; any other pause gives focus up.
                if (audioFocusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && audioFocusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
                try {
                    // Unregistering throws IllegalArgumentException if the receiver isn't
                    // registered, for example on a second pause in a row; that is ignored here.
                    unregisterReceiver(noisyReceiver);
                } catch (IllegalArgumentException ignored) {
                }

                // stopForeground(false) leaves the notification in place. buildNotification then
                // rebuilds it from the paused state, so its middle button becomes play.
                stopForeground(false);

                buildNotification();
            }
        }

        @Override
        public void h() {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Stopping");
            if (!unlicensed) {
                // Stop rewinds the music and the active ambient player to 0, but only if they were
                // playing. Focus is always given up, and stopForeground(true) removes the
                // notification.
                if (mediaSession.e().b().a() == PlaybackState.STATE_PLAYING) {
                    musicPlayer.pause();
                    musicPlayer.seekTo(0);

                    activePlayer.pause();
                    activePlayer.seekTo(0);
                }

                sessionExtras.clear();
                mediaSession.a(new m.a()
                        .a(PlaybackState.STATE_STOPPED, musicPlayer.getCurrentPosition())
                        .a(567L)
                        .a()
                );
                audioManager.abandonAudioFocus(audioFocusListener);
                try {
                    unregisterReceiver(noisyReceiver);
                } catch (IllegalArgumentException e) {
                    // Unlike pause, stop logs an unregister failure as a warning.
                    Log.w(TAG, e);
                }
                stopForeground(true);
            }
        }

        @Override
        public void d() {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Next");
            if (!unlicensed) {
                // Captures whether playback was running before the skipping state replaces it, and
                // passes that flag to the prepared listener.
                final boolean playing = mediaSession.e().b().a() == PlaybackState.STATE_PLAYING;
                sessionExtras.clear();
                // state 10: skipping to next
                mediaSession.a(new m.a()
                        .a(PlaybackState.STATE_SKIPPING_TO_NEXT, -1L)
                        .a(567L)
                        .a());

                // The old item goes to the back and the head becomes current. Example: queue
                // [2,3,4] with 1 playing becomes [3,4,1] with 2 playing. currentItem is null only
                // on the first call, from onCreate.
                if (currentItem != null) {
                    playQueue.addLast(currentItem);
                }
                // removeFirst throws NoSuchElementException if the queue is empty.
                currentItem = playQueue.removeFirst();

                try {
                    playUri(currentItem.a().f(), ConditionalFadeInListener.create(RelaxService.this, playing));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                // The queue and metadata are updated right after playUri starts async preparation,
                // so they already show the new track before it is ready to play.
                mediaSession.a(playQueue);
                updateMetadata();
            }
        }

        @Override
        public void e() {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "Previous");
            if (!unlicensed) {
                final boolean playing = mediaSession.e().b().a() == PlaybackState.STATE_PLAYING;
                sessionExtras.clear();
                // state 9: skipping to previous
                mediaSession.a(new m.a()
                        .a(PlaybackState.STATE_SKIPPING_TO_PREVIOUS, -1L)
                        .a(567L)
                        .a());

                // Previous mirrors next: the old item goes to the front and the last entry becomes
                // current. Example: queue [2,3,4] with 1 playing becomes [1,2,3] with 4 playing.
                if (currentItem != null) {
                    playQueue.addFirst(currentItem);
                }
                currentItem = playQueue.removeLast();

                try {
                    playUri(currentItem.a().f(), ConditionalFadeInListener2.create(RelaxService.this, playing));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                mediaSession.a(playQueue);
                updateMetadata();
            }
        }


        @Override
        public void a(String command) {
            // Commands are only logged.
            FirebaseCrash.logcat(Log.WARN, TAG, "OnCommnad " + command);
        }

        @Override
        public boolean a(Intent mediaButtonEvent) {
            FirebaseCrash.logcat(Log.WARN, TAG, "OnMediaButtonEvent" + mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));

            // While unlicensed, media button events are reported as handled and nothing else
            // happens; otherwise they go to super.a.
            if (unlicensed) {
                return true;
            } else {
                return super.a(mediaButtonEvent);
            }
        }

        @Override
        public void a() {
            // The prepare, fast-forward, rewind, seek and rating handlers only log at WARN level
            // and leave playback as it is.
            FirebaseCrash.logcat(Log.WARN, TAG, "OnPrepare");
        }

        @Override
        public void b(String mediaId) {
            FirebaseCrash.logcat(Log.WARN, TAG, "OnPrepareFromMediaId " + mediaId);
        }

        @Override
        public void c(String query) {
            FirebaseCrash.logcat(Log.WARN, TAG, "OnPrepareFromSearch " + query);
        }

        @Override
        public void a(Uri uri) {
            FirebaseCrash.logcat(Log.WARN, TAG, "OnPrepareFromUri " + uri);
        }

        @Override
        public void f() {
            FirebaseCrash.logcat(Log.WARN, TAG, "OnFastForward");
        }

        @Override
        public void g() {
            FirebaseCrash.logcat(Log.WARN, TAG, "OnRewind");
        }

        @Override
        public void b(long pos) {
            FirebaseCrash.logcat(Log.WARN, TAG, "OnSeekTo " + pos);
        }

        @Override
        public void a(android.support.v4.media.k rating) {
            FirebaseCrash.logcat(Log.WARN, TAG, "OnSetRating " + rating);
        }

        @Override
        public void a(String action, Bundle extras) {
            switch (action) {
                case "ambient_volume":
                    FirebaseCrash.logcat(Log.VERBOSE, TAG, "OnCustomAction " + action);
                    if (!unlicensed) {
                        // The extra is a change, not an absolute level. Example: 0.6 plus 0.1
                        // gives 0.7 if clamp lets it through. applyVolume then sets both ambient
                        // players and saves the level under this track's key.
                        volume = RelaxApplication.clamp(volume + extras.getFloat("ambient_volume"));
                        applyVolume();
                    }
                    break;
                case "next_and_play":
                    if (!unlicensed) {
                        // Same rotation as next, but it doesn't check whether playback was running
                        // and uses FadeInPrepareListener.
                        sessionExtras.clear();
                        mediaSession.a(new m.a()
                                .a(PlaybackState.STATE_SKIPPING_TO_NEXT, -1L)
                                .a(567L)
                                .a());

                        if (currentItem != null) {
                            playQueue.addLast(currentItem);
                        }
                        currentItem = playQueue.removeFirst();
                        try {
                            playUri(currentItem.a().f(), FadeInPrepareListener.create(RelaxService.this));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        mediaSession.a(playQueue);
                        updateMetadata();
                    }
                    break;
                case "prev_and_play":
                    if (!unlicensed) {
                        // Same rotation as previous, using FadeInReadyListener.
                        sessionExtras.clear();
                        mediaSession.a(new m.a()
                                .a(PlaybackState.STATE_SKIPPING_TO_PREVIOUS, -1L)
                                .a(567L)
                                .a());

                        if (currentItem != null) {
                            playQueue.addFirst(currentItem);
                        }
                        currentItem = playQueue.removeLast();
                        try {
                            playUri(currentItem.a().f(), FadeInReadyListener.create(RelaxService.this));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        mediaSession.a(playQueue);
                        updateMetadata();
                    }
                    break;
                case "Pirate!":
                    // This branch has no license guard. It sets the flag first, makes the same
                    // controller call as the stop and close start actions, then empties both lists
                    // so the queue and browse results show nothing.
                    unlicensed = true;
                    mediaSession.e().a().c();
                    libraryTracks.clear();
                    playQueue.clear();
                    mediaSession.a(playQueue);
                    // The boolean extra chooses the message: true shows "Pirate!" with the
                    // unlicensed text, false shows the license-check and offline texts. Both
                    // report STATE_ERROR with 0 in place of 567.
                    if (extras.getBoolean("Pirate!")) {
                        mediaSession.a(
                                new android.support.v4.media.j.a(mediaSession.e().c())
                                        .a("android.media.metadata.TITLE", "Pirate!")
                                        .a("android.media.metadata.ARTIST", "Pirate!")
                                        .a("android.media.metadata.DURATION", -1L)
                                        .a()
                        );
                        mediaSession.a(new m.a()
                                .a(PlaybackState.STATE_ERROR, -1L)
                                .a(getString(R.string.unlicensed))
                                .a(0L)
                                .a()
                        );
                    } else {
                        mediaSession.a(
                                new android.support.v4.media.j.a(mediaSession.e().c())
                                        .a("android.media.metadata.TITLE", getString(R.string.unable_to_check_license))
                                        .a("android.media.metadata.ARTIST", getString(R.string.offline))
                                        .a("android.media.metadata.DURATION", -1L)
                                        .a()
                        );
                        mediaSession.a(new m.a()
                                .a(PlaybackState.STATE_ERROR, -1L)
                                .a(getString(R.string.unable_to_check_license) + "\n" + getString(R.string.offline))
                                .a(0L)
                                .a()
                        );
                    }
                    // With unlicensed set, buildNotification leaves out the media style, and
                    // updateMetadata won't overwrite the metadata set here.
                    buildNotification();
                    break;
                case "transient_pause":
                    FirebaseCrash.logcat(Log.DEBUG, TAG, "OnCustomAction " + action);
                    if (!unlicensed) {
                        // Captured before calling c(), because pause changes the state; the flags
                        // are stored after it, because c() clears sessionExtras.
                        final boolean wasPlaying = (mediaSession.e().b().a() == PlaybackState.STATE_PLAYING);

                        c();
                        sessionExtras.putBoolean("transient", true);
                        sessionExtras.putBoolean("was_playing", wasPlaying);
                    }
                    break;
                default:
                    FirebaseCrash.logcat(Log.WARN, TAG, "Unhandled custom action " + action);
                    break;
            }
        }
    };
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        private final String tag = TAG + "AudioFocus";

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Stored first, so a pause triggered by this change reads the new focus state when it
            // decides whether to keep focus.
            RelaxService.this.audioFocusState = focusChange;

            float volume;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    FirebaseCrash.logcat(Log.DEBUG, tag, "Lost");
                    // A permanent loss pauses through the controller and gives up focus.
                    mediaSession.e().a().b();
                    audioManager.abandonAudioFocus(audioFocusListener);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    FirebaseCrash.logcat(Log.DEBUG, tag, "Gained");
                    // Gaining focus restores full music volume after ducking and reapplies the
                    // ambient curve. Playback resumes only if the last pause was a transient one
                    // taken while playing.
                    musicPlayer.setVolume(1.0f, 1.0f);
                    applyVolume();
                    Log.d(tag, String.valueOf(sessionExtras.size()));
                    if (sessionExtras.getBoolean("transient") && sessionExtras.getBoolean("was_playing")) {
                        mediaSession.e().a().a();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    FirebaseCrash.logcat(Log.DEBUG, tag, "Duck");
                    // Ducking cuts the music to a quarter and the ambient players to a quarter of
                    // their curved level. The curve is computed here rather than through
                    // applyVolume, so the saved per-track level stays unchanged. Example: volume
                    // 0.6 gives expm1(0.6)/(e-1) ≈ 0.822/1.718 ≈ 0.478, so each ambient player is
                    // set to about 0.12.
                    musicPlayer.setVolume(0.25f, 0.25f);

                    volume = (float) (Math.expm1(RelaxService.this.volume) / (Math.E - 1));
                    playerA.setVolume(volume / 4f, volume / 4f);
                    playerB.setVolume(volume / 4f, volume / 4f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    FirebaseCrash.logcat(Log.DEBUG, tag, "Transiently lost");
                    // A transient loss goes through the transient_pause custom action, so the
                    // resume flags are recorded.
                    mediaSession.e().a().a("transient_pause", null);
                    break;
                default:
                    FirebaseCrash.logcat(Log.WARN, tag, "Unhandled audio focus change " + focusChange);
                    break;
            }

        }
    };
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = FirebaseAnalytics.getInstance(this);

        fadeAnimator.setDuration(TimeUnit.SECONDS.toMillis(1));
        fadeAnimator.addUpdateListener(AnimatorUpdateForwarder.create(this));
        fadeAnimator.setInterpolator(RelaxApplication.interpolator);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before the mode is first applied further down; onDestroy unregisters it.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Opens RelaxActivity in a new task. With FLAG_UPDATE_CURRENT, a matching PendingIntent
        // with request code 42 is updated rather than duplicated.
        contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                42,
                new Intent(getApplicationContext(), RelaxActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // One retriever reads all ten tracks and is released once after the loop.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        int[] trackIDs = new int[]{R.raw.track01_kalevala, R.raw.track02_afrika,
                R.raw.track03_malyhaj, R.raw.track04_mushu, R.raw.track05_planeta,
                R.raw.track06_fion, R.raw.track07_cina, R.raw.track08_mantry,
                R.raw.track09_mystic, R.raw.track10_blues};

        playQueue.clear();
        libraryTracks.clear();
        for (int resourceId : trackIDs) {
            Uri trackURI = RelaxApplication.getRawResourceUri(resourceId, this);
            mediaMetadataRetriever.setDataSource(this, trackURI);

            Bundle metadata = new Bundle(1);
            // The duration string is parsed as a long; a track without duration metadata would
            // make parseLong throw.
            metadata.putLong("android.media.metadata.DURATION", Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            // The media id is the resource id as a string, which d and the mode listener parse
            // back. The artwork is the drawable with the same entry name as the raw track, scaled
            // to 256x256.
            android.support.v4.media.i description = new android.support.v4.media.i.a()
                    .a(String.valueOf(resourceId))
                    .a((CharSequence) mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .b(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .a(trackURI)
                    .a(Bitmap.createScaledBitmap(
                            ((BitmapDrawable) getResources().getDrawable(
                                    getResources().getIdentifier(
                                            getResources().getResourceEntryName(resourceId),
                                            "drawable",
                                            getPackageName())))
                                    .getBitmap(),
                            256, 256, true))
                    .a(metadata).a();
            // Queue entries carry the resource id as their number, which a(long) turns back into a
            // URI.
            playQueue.add(new android.support.v4.media.session.e.e(description, resourceId));
            // 2: playable item
            libraryTracks.add(new android.support.v4.media.a.i(description, MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }

        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            // A checked IOException from release is rethrown as a RuntimeException.
            throw new RuntimeException(e);
        }

        mediaSession = new android.support.v4.media.session.e(this, TAG);
        a(mediaSession.d());
        mediaSession.b();
        mediaSession.a(mediaSessionCallback);

        sessionExtras.clear();
        // 567: supported transport actions
        mediaSession.a(new m.a()
                .a(PlaybackState.STATE_STOPPED, 0L)
                .a(567L)
                .a()
        );
        // Returns early at this point, because currentItem is still null.
        updateMetadata();

        mediaSession.a();
        mediaSession.a(contentIntent);

        mediaSession.a(playQueue);
        // Applies the saved mode while currentItem is still null, so the queue is rebuilt in
        // library order, or shuffled, with no rotation.
        preferenceListener.onSharedPreferenceChanged(preferences, "playback_mode");

        // playUri saves "last" as the track's raw entry name, and getIdentifier turns it back into
        // an id. d() first loads the queue head; the rotation then makes the remembered track
        // current, and playUri replaces that load with a listener that leaves the session stopped.
        if (preferences.contains("last")) {
            String lastTrackName = preferences.getString("last", null);
            int lastTrackResId = getResources().getIdentifier(lastTrackName, "raw", getPackageName());
            Uri lastTrackURI = RelaxApplication.getRawResourceUri(lastTrackResId, this);

            mediaSessionCallback.d();
            while (!lastTrackURI.equals(currentItem.a().f())) {
                Log.v(TAG, lastTrackURI + " " + currentItem.a().f());
                playQueue.add(currentItem);
                currentItem = playQueue.remove();
            }

            mediaSession.a(playQueue);
            updateMetadata();
            buildNotification();
            try {
                playUri(lastTrackURI, ServicePreparedListener.create(this));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // With no saved track, d() makes the head of the queue current and loads it.
            mediaSessionCallback.d();
        }

        new AppUtils();
    }

    private void playUri(Uri musicURI, MediaPlayer.OnPreparedListener listener) throws IOException {
        // Expects the URI's last path segment to be the numeric resource id; parseInt throws on
        // anything else.
        final int resourceId = Integer.parseInt(musicURI.getLastPathSegment());
        // Both flags are cleared before any prepareAsync, so callbacks from this load start from
        // false.
        musicPrepared = ambientPrepared = false;

        // reset returns a reused MediaPlayer to the idle state, where setDataSource is allowed.
        musicPlayer.reset();
        musicPlayer.setDataSource(RelaxService.this, musicURI);
        musicPlayer.setOnPreparedListener(ChainedPreparedListener.create(this, listener));
        musicPlayer.prepareAsync();
        musicPlayer.setVolume(1, 1);

        // Each load restarts the ambient pair from playerA.
        activePlayer = playerA;

        playerA.reset();
        // Looping on playerA covers older APIs. On API 16 and up it is turned off below, and the
        // two players alternate instead.
        playerA.setLooping(true);
        playerA.setDataSource(RelaxService.this, RelaxApplication.getRawResourceUri(resolveResourceId(resourceId), RelaxService.this));
        playerA.setOnPreparedListener(DelegatingPreparedListener.create(this, listener));
        playerA.prepareAsync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // When one ambient player finishes, the other has already taken over through
            // setNextMediaPlayer, so activePlayer switches to it. The finished player is reset and
            // prepared again on the same ambient file, then chained after the one now playing.
            // Example: A finishes, B plays, A is prepared again, and B.setNextMediaPlayer(A)
            // queues A after B.
            MediaPlayer.OnCompletionListener loopCompletionListener = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //conveniently, we can get the MediaPlayer that just completed on playback
                    if (mp == playerA) {
                        Log.d(TAG, "1 completed playback");
                        activePlayer = playerB;
                    } else if (mp == playerB) {
                        Log.d(TAG, "2 completed playback");
                        activePlayer = playerA;
                    } else {
                        Log.wtf(TAG, "Unknown player completed playback");
                    }

                    try {
                        mp.reset();
                        mp.setDataSource(RelaxService.this, RelaxApplication.getRawResourceUri(resolveResourceId(resourceId), RelaxService.this));
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @TargetApi(16)
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                if (player == playerA) {
                                    playerB.setNextMediaPlayer(playerA);
                                } else if (player == playerB) {
                                    playerA.setNextMediaPlayer(playerB);
                                } else {
                                    Log.wtf(TAG, "Unknown player completed playback");
                                }
                            }
                        });
                        mp.setOnCompletionListener(this);
                        mp.prepareAsync();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };

            playerB.reset();
            playerB.setDataSource(RelaxService.this, RelaxApplication.getRawResourceUri(resolveResourceId(resourceId), RelaxService.this));
            // playerB's first preparation chains it after playerA. Later preparations of B use the
            // completion listener's own prepared listener.
            playerB.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @TargetApi(16)
                @Override
                public void onPrepared(MediaPlayer player) {
                    playerA.setNextMediaPlayer(playerB);
                }
            });
            playerB.prepareAsync();
            playerB.setOnCompletionListener(loopCompletionListener);
            // Once the pair alternates, playerA no longer loops by itself.
            playerA.setLooping(false);
            playerA.setOnCompletionListener(loopCompletionListener);
        }

        final String trackName = getResources().getResourceEntryName(resourceId);
        // Ambient level is stored per track under the resource entry name, with 0.6 as the
        // default, and the same name is saved as "last" for onCreate to restore.
        volume = preferences.getFloat(trackName, 0.6f);
        applyVolume();

        preferences.edit().putString("last", trackName).apply();

        final int mode = preferences.getInt("playback_mode", 0);
        // Sets the completion listener from the saved mode each time a track loads, so it matches
        // the mode in use: modes 0 and 2 advance to the next track, mode 1 repeats.
        switch (mode) {
            case 0:
            case 2:
                musicPlayer.setOnCompletionListener(albumCompletionListener);
                break;
            case 1:
                musicPlayer.setOnCompletionListener(trackCompletionListener);
                break;
            default:
                Log.wtf(TAG, "Unknown playback mode " + mode);
        }
    }

    /** The fade's frame: applies and persists the animated level. */
    static void onFadeUpdate(RelaxService service, ValueAnimator animation) {
        service.volume = (Float) animation.getAnimatedValue();
        service.applyVolume();
    }

    /** The music player is prepared. */
    static void onChainedPrepared(RelaxService service, MediaPlayer.OnPreparedListener listener, MediaPlayer player) {
        Log.d(TAG, "Music is prepared");
        service.musicPrepared = true;
        // Fires only if the ambient player finished preparing first; otherwise onDelegatedPrepared
        // fires the listener.
        if (listener != null && service.musicPrepared && service.ambientPrepared) {
            Log.d(TAG, "All is prepared, playing from music");
            listener.onPrepared(player);
        }
    }

    /** Ambient player A is prepared. */
    static void onDelegatedPrepared(RelaxService service, MediaPlayer.OnPreparedListener listener, MediaPlayer player) {
        Log.d(TAG, "Ambient is prepared");
        service.ambientPrepared = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // If chaining B back to A throws IllegalStateException, playerA is set to loop on
                // its own instead, and the exception is logged and reported.
                service.playerB.setNextMediaPlayer(service.playerA);
            } catch (IllegalStateException e) {
                service.playerA.setLooping(true);
                Log.wtf(TAG, e);
                FirebaseCrash.report(e);
            }
        }
        if (listener != null && service.musicPrepared && service.ambientPrepared) {
            Log.d(TAG, "All is prepared, playing from ambient");
            listener.onPrepared(player);
        }
    }

    /** The remembered track is prepared again: the session is left stopped. */
    static void onServicePrepared(RelaxService service) {
        service.mediaSession.a(new m.a().a(PlaybackState.STATE_STOPPED, 0L).a(567L).a());
    }

    private void updateMetadata() {
        // Does nothing before the first track is chosen or once unlicensed, so the "Pirate!"
        // metadata stays in place.
        if (currentItem == null || unlicensed) {
            return;
        }

        // select_content is logged only when the title differs from the TITLE the session already
        // has, so publishing the same track again isn't counted twice.
        if (mediaSession.e().c() == null || !TextUtils.equals(currentItem.a().b(), mediaSession.e().c().a("android.media.metadata.TITLE"))) {
            Bundle params = new Bundle(1);
            params.putString("item_id", currentItem.a().b().toString());
            analytics.logEvent("select_content", params);
        }

        // YEAR and DISC_NUMBER are fixed values. NUM_TRACKS is playQueue.size(), which doesn't
        // count currentItem: 9 when all ten tracks are loaded.
        mediaSession.a(
                new android.support.v4.media.j.a()
                        .a("android.media.metadata.TITLE", currentItem.a().b().toString())
                        .a("android.media.metadata.ARTIST", currentItem.a().c().toString())
                        .a("android.media.metadata.DURATION", currentItem.a().e().getLong("android.media.metadata.DURATION", -1L))
                        .a("android.media.metadata.ART", currentItem.a().d())
                        .a("android.media.metadata.YEAR", 2016L)
                        .a("android.media.metadata.NUM_TRACKS", playQueue.size())
                        .a("android.media.metadata.DISC_NUMBER", 1L)
                        .a("android.media.metadata.MEDIA_ID", String.valueOf(currentItem.a().a()))
                        .a("android.media.metadata.MEDIA_URI", currentItem.a().f().toString())
                        .a());
    }

    private int resolveResourceId(int musicResourceId) {
        // Finds the ambient track by adding an underscore to the full resource name. Example: a
        // name ending in raw/track02_afrika resolves to raw/track02_afrika_. getIdentifier returns
        // 0 if no such resource exists.
        final String musicResourceName = getResources().getResourceName(musicResourceId);
        final String ambientResourceName = musicResourceName + "_";
        return getResources().getIdentifier(ambientResourceName, null, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // Actions come from buildNotification's PendingIntents and go to the session's
            // controller, so they share the callback paths. A null intent skips this and goes
            // straight to super.
            switch (intent.getAction()) {
                case "play":
                    mediaSession.e().a().a();
                    break;
                case "pause":
                    mediaSession.e().a().b();
                    break;
                case "next":
                    mediaSession.e().a().d();
                    break;
                case "prev":
                    mediaSession.e().a().e();
                    break;
                case "stop":
                // Stop and close make the same controller call.
                case "close":
                    mediaSession.e().a().c();
                    break;
                case Intent.ACTION_MEDIA_BUTTON:
                    Log.d(TAG, MediaButtonReceiver.a(mediaSession, intent).toString());
                    break;
                default:
                    Log.wtf(TAG, intent.getAction());
                    break;
            }
        }

        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY stops the system from recreating the service by itself after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public final android.support.v4.media.e.a a() {
        return new android.support.v4.media.e.a(getString(R.string.app_name));
    }

    @Override
    public final void a(android.support.v4.media.e.h<List<android.support.v4.media.a.i>> result) {
        // Every browse request is answered with libraryTracks; after "Pirate!" the list is empty.
        result.a(libraryTracks);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying");
        musicPlayer.release();
        activePlayer.release();
        playerA.release();
        playerB.release();
        mediaSession.c();
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    private android.app.Notification buildNotification() {
        // Built from the session's current metadata and playing state. All four PendingIntents
        // share request code 42 and differ only in action, which keeps them distinct and lets
        // onStartCommand tell them apart.
        final boolean playing = mediaSession.e().b().a() == PlaybackState.STATE_PLAYING;
        final android.support.v4.media.j metadata = mediaSession.e().c();
        final n.h style = new n.h()
                .a(b())
                .a()
                .a(PendingIntent.getService(this, 42,
                        new Intent(this, RelaxService.class)
                                .setAction("close"), 0))
                .a(0, 1, 2);

        n.b builder = (n.b) new n.b(this)
                .a()
                .a(metadata.a("android.media.metadata.TITLE"))
                .b(metadata.a("android.media.metadata.ARTIST"))
                .a(metadata.b("android.media.metadata.ART"))
                .a(contentIntent)
                .a(playing)
                .b()
                .a(android.R.drawable.ic_media_previous, "Previous",
                        PendingIntent.getService(this, 42,
                                new Intent(this, RelaxService.class)
                                        .setAction("prev"), 0))
                .a(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play),
                        PendingIntent.getService(this, 42,
                                new Intent(this, RelaxService.class)
                                        .setAction(playing ? "pause" : "play"),
                                0))
                .a(android.R.drawable.ic_media_next, "Next",
                        PendingIntent.getService(this, 42,
                                new Intent(this, RelaxService.class)
                                        .setAction("next"), 0))
                .a(isHuaweiLollipop || unlicensed ? null : style);

        if (unlicensed) {
            builder.v.clear();
        }

        al.a(this).a(builder.c());
        return builder.c();
    }

    final void applyVolume() {
        // Maps the linear level onto expm1(v)/(e-1), which is 0 at 0 and 1 at 1 and rises slowly
        // at first. Example: 0.5 gives 0.6487/1.7183 ≈ 0.378. Both ambient players get the same
        // value, so the level doesn't jump when they hand off.
        float newVolume = (float) (Math.expm1(volume) / (Math.E - 1));
        Log.v(TAG, volume + " -> " + newVolume);
        playerA.setVolume(newVolume, newVolume);
        playerB.setVolume(newVolume, newVolume);
        // The raw level, not the curved one, is saved under currentItem's entry name, so
        // currentItem must already be the track being loaded when playUri calls this.
        preferences.edit()
                .putFloat(getResources().getResourceEntryName((int) currentItem.b()), volume)
                .apply();
    }
}
