/*
 * Tests the rules of MenuPlayer and AmbientPlayer, built directly on the application context. The
 * voice menu's items depend on the stored "playback_mode", rebuilt by buildMenu. Clip playback
 * follows audio focus changes given to the listener from the last focus request, with gain,
 * position and the abandoned listener read from the shadows.
 */
package cz.talsator.relaxmelodies2.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import cz.talsator.relaxmelodies2.Host;
import cz.talsator.relaxmelodies2.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the activity's players rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void menuLeavesOutTheCurrentPlaybackMode() {
        // With no mode stored, the seven items hold menu_play_track and menu_play_random but not
        // menu_play_album.
        MenuPlayer menu = new MenuPlayer(context);
        assertEquals(List.of(R.raw.menu_info, R.raw.menu_screen_on, R.raw.menu_web, R.raw.menu_instructions,
                R.raw.menu_secret, R.raw.menu_play_track, R.raw.menu_play_random), menu.menuItems);
        // After mode 1, positions 5 and 6 hold menu_play_album and menu_play_random, so
        // menu_play_track drops out instead. Mode 7 matches no entry, so all eight stay, and
        // selectedItem is -1 after the rebuild.
        menu.preferences.edit().putInt("playback_mode", 1).commit();
        menu.buildMenu();
        assertEquals(List.of(R.raw.menu_play_album, R.raw.menu_play_random), menu.menuItems.subList(5, 7));
        menu.preferences.edit().putInt("playback_mode", 7).commit();
        menu.buildMenu();
        assertEquals(8, menu.menuItems.size());
        assertEquals(-1, menu.selectedItem);
    }

    @Test
    public void clipsYieldToOtherAppsAndComeBackOnlyAfterATransientLoss() throws Exception {
        // Host registers each clip's length and tags with the media shadows; without this the
        // player could not prepare or time its clips.
        Host.startService();
        AmbientPlayer player = new AmbientPlayer(context);
        player.play(R.raw.secret);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, shadowOf(player.mediaPlayer).getLeftVolume(), 0);
        // A transient loss stops the clip and rewinds it to position 0, and GAIN restarts it at
        // gain 1 rather than the ducked 0.25.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(0, player.mediaPlayer.getCurrentPosition());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(1f, shadowOf(player.mediaPlayer).getLeftVolume(), 0);

        // A full LOSS gives focus up with this same listener, and a later GAIN leaves the clip
        // stopped.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.mediaPlayer.isPlaying());

        // A clip that ends ducked gives up focus before any GAIN comes; the next clip is at full volume.
        player.play(R.raw.secret);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // The advance covers the secret clip's whole length, so the clip ends while still ducked.
        Host.advance(Host.millis(R.raw.secret));
        player.play(R.raw.hello_01);
        assertEquals(1f, shadowOf(player.mediaPlayer).getLeftVolume(), 0);
    }
}
