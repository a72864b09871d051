/*
 * Tests RelaxService through the controller returned by its mediaSession's e(), as the app drives
 * it. Each test starts a service with Host.startService, sends commands or custom actions, and
 * idles the main looper so that queued work runs. It then reads back the state number, the title
 * in the controller's metadata, the players, the play queue, stored preferences and notifications.
 * The static playQueue and other private fields are read by reflection through Host.field.
 */
package cz.talsator.relaxmelodies2.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.session.c;
import android.view.KeyEvent;

import cz.talsator.relaxmelodies2.Host;
import cz.talsator.relaxmelodies2.R;
import cz.talsator.relaxmelodies2.RelaxApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's jobs, through its session's controller as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class RelaxServiceTest {
    private RelaxService service;
    private c controller;

    /**
     * Each test gets a new service. Host.startService also clears the static licence flag, so a
     * test that locks the service does not carry over into the next one.
     */
    @Before
    public void start() throws Exception {
        service = Host.startService();
        controller = service.mediaSession.e();
    }

    /**
     * This is the number every assertion compares, read through controller.b(). The tests expect 3
     * after controller.a().a() and 2 after b().
     */
    private int state() {
        return controller.b().a();
    }

    private String title() {
        return controller.c().a("android.media.metadata.TITLE");
    }

    /**
     * The action and its extras go through controller.a(). The main looper is then idled, so
     * anything the service queued has run before the caller checks.
     */
    private void custom(String action, Bundle extras) {
        controller.a().a(action, extras);
        Host.idle();
    }

    /**
     * The change is added to the current ambient level, not set as the level. From 0.6, adding 0.3
     * gives 0.9, adding 0.5 more is clamped to 1, and adding -3 is clamped to 0.
     */
    private static Bundle volumeChange(float change) {
        Bundle extras = new Bundle();
        extras.putFloat("ambient_volume", change);
        return extras;
    }

    /**
     * This is the player gain the tests expect for a level v, (e^v - 1) / (e - 1). Level 0 gives
     * 0, level 1 gives 1, and 0.6 gives about 0.8221 / 1.7183 = 0.48.
     */
    private static float curve(float volume) {
        return (float) (Math.expm1(volume) / (Math.E - 1));
    }

    /**
     * playQueue is static, so the Class is passed and Host.field reads it with a null owner.
     */
    private static List<android.support.v4.media.session.e.e> queue() throws Exception {
        return Host.field(RelaxService.class, "playQueue");
    }

    /**
     * service.a() gives the root, whose rootId must equal app_name. service.a(consumer) must
     * deliver ten children, each with flags 2. With no remembered track, a new service shows
     * "Kalevala" and state 2.
     */
    @Test
    public void browseGivesTheRootAndTenPlayableTracks() {
        assertEquals(service.getString(R.string.app_name), service.a().rootId);
        List<android.support.v4.media.a.i> children = new ArrayList<>();
        service.a(children::addAll);
        assertEquals(10, children.size());
        for (android.support.v4.media.a.i child : children) {
            assertEquals(2, child.flags);
        }
        assertEquals("Kalevala", title());
        assertEquals(2, state());
    }

    @Test
    public void rememberedTrackIsPreparedAndLeftStopped() throws Exception {
        // The key "last" is written before the service is destroyed and built again. The new
        // service must pick it up: it shows "Planeta" with state 1, not the 2 of a plain start.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("last", "track05_planeta").commit();
        service.onDestroy();
        service = Host.startService();
        controller = service.mediaSession.e();
        assertEquals("Planeta", title());
        assertEquals(1, state());
        // The static library and queue hold each track once, also for a service made again.
        List<android.support.v4.media.a.i> children = new ArrayList<>();
        service.a(children::addAll);
        assertEquals(10, children.size());
        // The queue holds nine, one fewer than the library, as in the shuffled case below, where
        // the current track is not in it.
        assertEquals(9, queue().size());
    }

    /**
     * No idle follows b() or c(): their effects are checked at once, so they take hold during the
     * call itself. Notification id 42 outlives the foreground stop and is relabelled play, and
     * only c() marks it for removal.
     */
    @Test
    public void playPauseAndStopDriveThePlayersAndTheNotification() {
        controller.a().a();
        Host.idle();
        assertEquals(3, state());
        assertTrue(service.playerA.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(3, notification.actions.length);
        assertEquals(service.getString(R.string.pause), notification.actions[1].title.toString());

        controller.a().b();
        assertEquals(2, state());
        assertFalse(service.playerA.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(service.getString(R.string.play),
                shadowOf(manager).getNotification(42).actions[1].title.toString());

        controller.a().c();
        assertEquals(1, state());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void skipsRotateTheQueueAndKeepPlayOrPause() throws Exception {
        // d() moves to "Afrika" and puts "Kalevala" at the end of the queue, so the queue rotates
        // rather than losing the old track.
        controller.a().d();
        Host.idle();
        assertEquals("Afrika", title());
        assertEquals(2, state());
        assertEquals("Kalevala", queue().get(queue().size() - 1).a().b());

        // Two e() calls step back through Kalevala to "Blues". A d() from "Blues" later reaches
        // "Kalevala" again, so the order wraps in both directions.
        controller.a().e();
        controller.a().e();
        Host.idle();
        assertEquals("Blues", title());
        assertEquals(2, state());

        // While state is 3, the skip keeps it at 3 and starts the fade. In the paused runs above
        // it stays 2.
        controller.a().a();
        controller.a().d();
        Host.idle();
        assertEquals("Kalevala", title());
        assertEquals(3, state());
        assertTrue(service.fadeAnimator.isStarted());
    }

    @Test
    public void skipAndPlayActionsAlwaysPlayFadingTheAmbientIn() {
        // custom idles, but no clock time passes, so the fade still stands at 0 until
        // fadeAnimator.end() runs it to the track's level of 0.6, which playerA gets through
        // curve.
        custom("next_and_play", null);
        assertEquals("Afrika", title());
        assertEquals(3, state());
        assertEquals(0f, service.volume, 0);
        service.fadeAnimator.end();
        assertEquals(0.6f, service.volume, 1e-6);
        assertEquals(curve(0.6f), shadowOf(service.playerA).getLeftVolume(), 1e-6);
        custom("prev_and_play", null);
        assertEquals("Kalevala", title());
        assertEquals(3, state());
    }

    /**
     * The search goes through mediaSessionCallback.e and plays at once with state 3. "rachel" is
     * not in the title "Mystic", so matching uses more than the title. An empty query still plays
     * a track, "Blues" here. A query with no match sets 7 without any idle, and nothing_found is
     * formatted with the query.
     */
    @Test
    public void playFromSearch() {
        service.mediaSessionCallback.e("africa");
        Host.idle();
        assertEquals("Afrika", title());
        assertEquals(3, state());

        service.mediaSessionCallback.e("rachel");
        Host.idle();
        assertEquals("Mystic", title());

        service.mediaSessionCallback.e("");
        Host.idle();
        assertEquals("Blues", title());

        service.mediaSessionCallback.e("nowhere");
        assertEquals(7, state());
        assertTrue(controller.b().toString().contains(service.getString(R.string.nothing_found, "nowhere")));
    }

    @Test
    public void playFromMediaIdUriAndQueueItem() throws Exception {
        // A track can be named in three ways: its raw id as text to d(), its resource Uri to b(),
        // or its raw id to a().
        service.mediaSessionCallback.d(String.valueOf(R.raw.track05_planeta));
        Host.idle();
        assertEquals("Planeta", title());
        assertEquals(3, state());

        service.mediaSessionCallback.b(RelaxApplication.getRawResourceUri(R.raw.track07_cina, service));
        Host.idle();
        assertEquals("\u010c\u00edna", title());

        service.mediaSessionCallback.a(R.raw.track02_afrika);
        Host.idle();
        assertEquals("Afrika", title());
        assertEquals(3, state());

        // A clip that is no library track stops playback with an error.
        service.mediaSessionCallback.a(R.raw.secret);
        assertEquals(7, state());
        // musicPlayer is private and is reached by reflection. The title stays "Afrika", so a
        // failed pick leaves the metadata as it was.
        assertFalse(Host.<MediaPlayer>field(service, "musicPlayer").isPlaying());
        assertEquals("Afrika", title());
    }

    @Test
    public void ambientVolumeIsClampedStoredPerTrackAndReadBack() {
        assertEquals(0.6f, service.volume, 1e-6);
        custom("ambient_volume", volumeChange(0.3f));
        assertEquals(0.9f, service.volume, 1e-6);
        assertEquals(curve(0.9f), shadowOf(service.playerA).getLeftVolume(), 1e-6);
        // The level is stored under the track's resource name in the default preferences, so each
        // track keeps its own level.
        assertEquals(0.9f, PreferenceManager.getDefaultSharedPreferences(service).getFloat("track01_kalevala", 0), 1e-6);
        custom("ambient_volume", volumeChange(0.5f));
        assertEquals(1f, service.volume, 1e-6);
        custom("ambient_volume", volumeChange(-3f));
        assertEquals(0f, service.volume, 1e-6);

        // Afrika has no stored level and loads 0.6. Going back to Kalevala reads the 0 written by
        // the last clamped change.
        controller.a().d();
        Host.idle();
        assertEquals(0.6f, service.volume, 1e-6);
        controller.a().e();
        Host.idle();
        assertEquals(0f, service.volume, 1e-6);
    }

    @Test
    public void playbackModesRebuildTheQueueAndChooseWhatFollows() throws Exception {
        controller.a().d();
        Host.idle();
        // No call follows the preference write; the idle lets the service react to the change on
        // its own. With mode 2 the queue is rebuilt with nine items and leaves out the current
        // "Afrika".
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("playback_mode", 2).commit();
        Host.idle();
        List<android.support.v4.media.session.e.e> shuffled = queue();
        assertEquals(9, shuffled.size());
        for (android.support.v4.media.session.e.e item : shuffled) {
            assertFalse("Afrika".contentEquals(item.a().b()));
        }

        // With mode 1 the queue starts at "Malý háj", yet once Afrika's clip has run its full
        // length Afrika is still current and musicPlayer plays again.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("playback_mode", 1).commit();
        Host.idle();
        assertEquals("Malý háj", queue().get(0).a().b().toString());
        controller.a().a();
        Host.idle();
        Host.advance(Host.millis(R.raw.track02_afrika));
        assertEquals("Afrika", title());
        assertTrue(Host.<MediaPlayer>field(service, "musicPlayer").isPlaying());

        // With mode 0, one millisecond short of the clip's length Afrika is still current, and the
        // last millisecond moves on to "Malý háj", the head of the queue.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("playback_mode", 0).commit();
        Host.idle();
        Host.advance(Host.millis(R.raw.track02_afrika) - 1);
        assertEquals("Afrika", title());
        Host.advance(1);
        assertEquals("Malý háj", title());
    }

    @Test
    public void audioFocusAndHeadphones() {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        controller.a().a();
        Host.idle();
        // The listener is the one passed with the last focus request, which controller.a().a()
        // made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking divides playerA's gain by four: curve(0.6) / 4, about 0.12. A later GAIN
        // restores the full curve(0.6).
        assertEquals(curve(0.6f) / 4, shadowOf(service.playerA).getLeftVolume(), 1e-6);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(2, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(3, state());
        assertEquals(curve(0.6f), shadowOf(service.playerA).getLeftVolume(), 1e-6);

        // A pause after a transient loss drops the resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        controller.a().b();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, state());

        // After a full LOSS, state stays 2 even when GAIN arrives. Only a transient loss that no
        // command followed brings back 3.
        controller.a().a();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(2, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, state());

        controller.a().a();
        // The noisy broadcast is sent through the service's own context and needs an idle before
        // state reads 2.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(2, state());
    }

    @Test
    public void startCommandsAndMediaButtons() {
        // The intent actions are taken by name. "next" and "prev" need an idle before the title
        // changes, while "play", "pause" and "close" take effect within onStartCommand.
        service.onStartCommand(new Intent("play"), 0, 1);
        assertEquals(3, state());
        service.onStartCommand(new Intent("next"), 0, 2);
        Host.idle();
        assertEquals("Afrika", title());
        service.onStartCommand(new Intent("prev"), 0, 3);
        Host.idle();
        assertEquals("Kalevala", title());
        service.onStartCommand(new Intent("pause"), 0, 4);
        assertEquals(2, state());
        service.onStartCommand(new Intent("close"), 0, 5);
        assertEquals(1, state());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The same play-pause key event toggles: the first delivery gives 3 and the second gives
        // 2.
        service.onStartCommand(button, 0, 6);
        assertEquals(3, state());
        service.onStartCommand(button, 0, 7);
        assertEquals(2, state());
    }

    @Test
    public void unlicensedVerdictLocksEveryCommand() throws Exception {
        // The verdict is the boolean true under "Pirate!", sent as the custom action of the same
        // name. It gives state 7, the unlicensed text and the title "Pirate!".
        Bundle verdict = new Bundle();
        verdict.putBoolean("Pirate!", true);
        custom("Pirate!", verdict);
        assertEquals(7, state());
        assertTrue(controller.b().toString().contains(service.getString(R.string.unlicensed)));
        assertEquals("Pirate!", title());

        // After the verdict, every later command is dropped. State, title and the 0.6 level stay,
        // the library and queue come back empty, and no foreground notification was ever posted.
        controller.a().a();
        controller.a().d();
        custom("next_and_play", null);
        custom("ambient_volume", volumeChange(0.2f));
        assertEquals(7, state());
        assertEquals("Pirate!", title());
        assertEquals(0.6f, service.volume, 1e-6);
        List<android.support.v4.media.a.i> children = new ArrayList<>();
        service.a(children::addAll);
        assertTrue(children.isEmpty());
        assertTrue(queue().isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void uncheckedLicenceShowsItCouldNotBeChecked() {
        // Extras without the "Pirate!" key give state 7 with unable_to_check_license as title and
        // offline as both artist and state text.
        custom("Pirate!", new Bundle());
        assertEquals(7, state());
        assertEquals(service.getString(R.string.unable_to_check_license), title());
        assertEquals(service.getString(R.string.offline), controller.c().a("android.media.metadata.ARTIST"));
        assertTrue(controller.b().toString().contains(service.getString(R.string.offline)));
    }
}
