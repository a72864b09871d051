/*
 * Tests RelaxActivity against a service that Host starts before each test, with native graphics.
 * Time moves only through Host.advance, so players finish and delayed work runs as the clock
 * passes. Gestures are synthetic MotionEvents sent to the firefly view. Players are named by
 * matching their data source to a raw clip, the hour is set by replacing the default time zone,
 * and analytics events are read back from the log.
 */
package cz.talsator.relaxmelodies2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.c;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cz.talsator.relaxmelodies2.Host;
import cz.talsator.relaxmelodies2.R;
import cz.talsator.relaxmelodies2.RelaxApplication;
import cz.talsator.relaxmelodies2.music.RelaxService;
import cz.talsator.relaxmelodies2.playback.MenuPlayer;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.util.DataSource;

/** The activity's jobs: the intro, greetings, the firefly's gestures, the voice menu, the lifecycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RelaxActivityTest {
    /**
     * The point at which taps, swipes and circles start, within the firefly view.
     */
    private static final float X = 160, Y = 240;
    /**
     * This is static so that touch times keep growing from one test to the next, as the touch
     * Javadoc requires.
     */
    private static long lastEventTime;
    /**
     * The default zone is captured at construction, so restoreZone can undo the changes hour()
     * makes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private RelaxService service;
    private RelaxActivity activity;

    @Before
    public void startService() throws Exception {
        service = Host.startService();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private ActivityController<RelaxActivity> launch() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityController<RelaxActivity> controller = Host.launch();
        activity = controller.get();
        return controller;
    }

    /** Lets a few frames pass: messages wait behind a view's layout until its frame comes. */
    private static void frames() {
        Host.advance(60);
    }

    /**
     * This reads the same number as RelaxServiceTest, but from the activity side through
     * c.a(activity).
     */
    private int state() {
        return c.a(activity).b().a();
    }

    private float volume() throws ReflectiveOperationException {
        // volume is a private field of the service, so it is read by reflection.
        return Host.<Float>field(service, "volume");
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** The raw clip a player has. */
    private static String clip(MediaPlayer player) throws IllegalAccessException {
        // Each raw field's Uri is turned into a DataSource and compared with the player's source.
        // The matching field's name, such as "hello_first", is returned, or null if no clip
        // matches.
        DataSource source = shadowOf(player).getDataSource();
        for (Field clip : R.raw.class.getFields()) {
            int id = clip.getInt(null);
            if (DataSource.toDataSource(RelaxApplication.getRawResourceUri(id, RuntimeEnvironment.getApplication()).toString()).equals(source)) {
                return clip.getName();
            }
        }
        return null;
    }

    /** Real time of day falls in the given hour. */
    private static void hour(int hour) {
        // The default zone's offset is set so that the current local hour equals the wanted one,
        // with the offset kept within -12..11. For example, with hour 5 and UTC hour 20:
        // floorMod(5 - 20 + 12, 24) - 12 = 21 - 12 = 9, and 20 + 9 wraps to 5.
        int offset = Math.floorMod(hour - Instant.now().atZone(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.HOURS.toMillis(offset), "test"));
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMeasurement")) {
            // The trailing space keeps a name from matching a longer event name that begins with
            // it; the "Event app/" prefix is the line format that logEvent's logging produces.
            if (item.msg.startsWith("Event app/" + event + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A finger down at the first point, through the others, and up at the last, 10 ms apart; the
     * next gesture comes after the double-tap time. Event times only grow, also from one test to
     * the next, since the velocity tracker that flings are measured with outlives a test.
     */
    private static void touch(View view, float... points) {
        // The gesture starts at least 1000 ms after the last gesture's recorded end, so it cannot
        // pair with the previous one.
        long down = Math.max(SystemClock.uptimeMillis(), lastEventTime + 1000);
        // This lies a little past the gesture's last event, at down + 5 * (points.length - 2).
        lastEventTime = down + 5L * points.length;
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // i steps by two over x,y pairs, so 5L * i puts successive events 10 ms apart.
            MotionEvent event = MotionEvent.obtain(down, down + 5L * i, action, points[i], points[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The clock passes the gesture's end and 400 ms more, so work posted with a delay after
        // the finger lifts has run before the caller checks.
        Host.advance(5L * points.length + 400);
    }

    private void tap() {
        touch(activity.svetluska, X, Y, X, Y);
    }

    private void swipe(float dx, float dy) {
        // The finger moves in thirds: four points at 0, 1/3, 2/3 and the full offset. A negative
        // dy moves upward.
        touch(activity.svetluska, X, Y, X + dx / 3, Y + dy / 3, X + 2 * dx / 3, Y + 2 * dy / 3, X + dx, Y + dy);
    }

    /** Two turns of a circle, clockwise on screen. */
    private static void circle(View view) {
        // This makes 73 points at 10-degree steps from 0 to 720 degrees, radius 100. Screen y
        // grows downward, so rising angles trace a clockwise path.
        float[] points = new float[146];
        for (int i = 0; i < 73; i++) {
            points[2 * i] = X + 100 * (float) Math.cos(Math.toRadians(10 * i));
            points[2 * i + 1] = Y + 100 * (float) Math.sin(Math.toRadians(10 * i));
        }
        touch(view, points);
    }

    @Test
    public void firstLaunchShowsTheIntroWhoseButtonStartsTheTutorial() throws Exception {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The intro's positive button starts the tutorial. frames() lets the first clip be set
        // before it is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertEquals("hello_first", clip(activity.ambientPlayer.mediaPlayer));
        assertTrue(logged("tutorial_begin"));
        // Only once instructions has also run its full length is tutorial_complete logged.
        Host.advance(Host.millis(R.raw.hello_first));
        assertEquals("instructions", clip(activity.ambientPlayer.mediaPlayer));
        assertFalse(logged("tutorial_complete"));
        Host.advance(Host.millis(R.raw.instructions));
        assertTrue(logged("tutorial_complete"));
    }

    @Test
    public void laterLaunchGreetsByHourAndStartCount() throws Exception {
        // A start count of 5 and a launch two hours ago skip the intro. With the hour set to 5,
        // the greeting is hello_morning_03.
        preferences.edit().putInt("start", 5)
                .putLong("last_launch", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2)).commit();
        hour(5);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("hello_morning_03", clip(activity.ambientPlayer.mediaPlayer));
    }

    @Test
    public void greetingFollowsTheHourBands() throws Exception {
        preferences.edit().putInt("start", 5).commit();
        launch();
        // Each band's edges lie between the hours tested: 23 and 3 give midnight, 4 gives morning,
        // 12 and 14 give lunch, and 7 and 15 give hello_06.
        int[] hours = {23, 3, 4, 7, 12, 14, 15};
        String[] clips = {"hello_midnight_03", "hello_midnight_03", "hello_morning_03", "hello_06",
                "hello_lunch_03", "hello_lunch_03", "hello_06"};
        for (int i = 0; i < hours.length; i++) {
            hour(hours[i]);
            activity.ambientPlayer.playGreeting();
            assertEquals("hour " + hours[i], clips[i], clip(activity.ambientPlayer.mediaPlayer));
        }
    }

    @Test
    public void introReturnsAfterThreeMonthsAway() {
        // After 91 days away the intro dialog shows again, and no greeting plays behind it.
        preferences.edit().putInt("start", 5)
                .putLong("last_launch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(91)).commit();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.ambientPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void tapTogglesPlaybackAndRotationSetsTheAmbientLevel() throws Exception {
        launch();
        assertEquals("Kalevala", title());
        tap();
        assertEquals(3, state());
        // The two seconds keep the circle's gesture apart from the tap, and the rotation then
        // raises the level above 0.6.
        Host.advance(2000);
        circle(activity.svetluska);
        float raised = volume();
        assertTrue(raised > 0.6f);
        assertEquals(raised, preferences.getFloat("track01_kalevala", 0), 1e-6);

        // Album mode plays each track to its end; no stored level changes by itself.
        Host.advance(Host.millis(R.raw.track01_kalevala) - 2000);
        assertEquals("Afrika", title());
        Host.advance(60_000);
        assertEquals(raised, preferences.getFloat("track01_kalevala", 0), 1e-6);
        // Afrika's level reads 0.6 although the default passed here is 0, so a value was written
        // for it.
        assertEquals(0.6f, preferences.getFloat("track02_afrika", 0), 1e-6);
        tap();
        assertEquals(2, state());
    }

    @Test
    public void tapSilencesAPlayingGreetingOrClipInsteadOfToggling() throws Exception {
        preferences.edit().putInt("start", 5).commit();
        launch();
        activity.ambientPlayer.playGreeting();
        MenuPlayer menu = Host.field(activity, "menuPlayer");
        // The firefly tap sees both the greeting and this menu clip playing. It stops them and
        // leaves state at 2 instead of starting playback.
        menu.play(R.raw.secret, true, null);
        tap();
        assertFalse(activity.ambientPlayer.mediaPlayer.isPlaying());
        assertFalse(menu.mediaPlayer.isPlaying());
        assertEquals(2, state());
    }

    @Test
    public void voiceMenuOpensStepsThroughItsRingAndPicks() throws Exception {
        launch();
        MenuPlayer menu = Host.field(activity, "menuPlayer");
        // An upward swipe opens the menu with the menu_open effect on its first item. A downward
        // swipe steps back, and from the first item it wraps to the last, menu_play_random.
        swipe(0, -200);
        assertEquals("menu_open", clip(menu.effectPlayer));
        assertEquals("menu_info", clip(menu.mediaPlayer));
        swipe(0, -200);
        assertEquals("menu_screen_off", clip(menu.mediaPlayer));
        swipe(0, 200);
        assertEquals("menu_info", clip(menu.mediaPlayer));
        swipe(0, 200);
        assertEquals("menu_play_random", clip(menu.mediaPlayer));
        // While the menu is open, rotation leaves the level at 0.6.
        circle(activity.svetluska);
        assertEquals(0.6f, volume(), 1e-6);

        // A tap picks the item instead of toggling playback: it stores mode 2, plays menu_close
        // and clears selectedItem.
        tap();
        assertEquals(2, menu.preferences.getInt("playback_mode", 0));
        assertEquals("menu_close", clip(menu.effectPlayer));
        assertEquals(-1, menu.selectedItem);
        assertEquals(2, state());

        // The screen-off item hides the background, sets window brightness to 0 and goes
        // fullscreen. The item then reads menu_screen_on.
        swipe(0, -200);
        swipe(0, -200);
        tap();
        assertEquals(View.GONE, activity.background.getVisibility());
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(0f, window.screenBrightness, 0);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        swipe(0, -200);
        swipe(0, -200);
        assertEquals("menu_screen_on", clip(menu.mediaPlayer));
        // Three seconds with no gesture close the menu by themselves.
        Host.advance(3000);
        assertEquals("menu_close", clip(menu.effectPlayer));

        // After a pick, the next upward swipe reopens the menu at menu_info, so each run of swipes
        // here counts from the first item.
        for (int i = 0; i < 4; i++) {
            swipe(0, -200);
        }
        tap();
        assertEquals("instructions", clip(menu.mediaPlayer));
        menu.mediaPlayer.stop();

        for (int i = 0; i < 3; i++) {
            swipe(0, -200);
        }
        tap();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.web), web.getDataString());

        // A single swipe and tap pick menu_info, which plays the info clip of the current track.
        swipe(0, -200);
        tap();
        assertEquals("info_track01_kalevala", clip(menu.mediaPlayer));
    }

    @Test
    public void sideSwipesCloseTheMenuAndChangeTrack() throws Exception {
        launch();
        MenuPlayer menu = Host.field(activity, "menuPlayer");
        swipe(0, -200);
        // A side swipe while the menu is open both closes it and changes track, to Afrika with its
        // background. State goes to 3.
        swipe(200, 0);
        assertEquals("menu_close", clip(menu.effectPlayer));
        assertEquals("Afrika", title());
        assertEquals(R.drawable.track02_afrika, shadowOf(activity.background.getDrawable()).getCreatedFromResId());
        assertEquals(3, state());
        swipe(-200, 0);
        assertEquals("Kalevala", title());
        assertEquals(3, state());
    }

    @Test
    public void fireflyTellsTapsSwipesAndRotations() {
        launch();
        List<String> heard = new ArrayList<>();
        float[] turned = new float[1];
        // Replacing the listener shows what the view reports without the activity acting on it.
        activity.svetluska.setGestureListener(new GestureListener() {
            public void onTap() { heard.add("tap"); }
            public void onRotate(float alpha) { turned[0] += alpha; }
            public void onSwipeLeft() { heard.add("left"); }
            public void onSwipeRight() { heard.add("right"); }
            public void onSwipeUp() { heard.add("up"); }
            public void onSwipeDown() { heard.add("down"); }
        });
        tap();
        swipe(0, -200);
        swipe(0, 200);
        swipe(-150, 0);
        swipe(150, 0);
        assertEquals(List.of("tap", "up", "down", "left", "right"), heard);

        // A long straight drag stays a swipe; a circle turns into rotation and its fling is ignored.
        touch(activity.svetluska, X, 20, X, 120, X, 220, X, 320, X, 420);
        assertEquals(0f, turned[0], 0);
        circle(activity.svetluska);
        // The drag added "down" and the circle added nothing.
        assertEquals(List.of("tap", "up", "down", "left", "right", "down"), heard);
        // Most of two turns, in steps of 10 degrees each reported as 10 / 3600.
        assertTrue(turned[0] > 500f / 3600 && turned[0] < 720f / 3600);
    }

    @Test
    public void trailGlowsShowOnALargeScreen() throws Exception {
        launch();
        SvetluskaView view = activity.svetluska;
        // The view is laid out at 1440 by 2560 so the test runs on a large screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1440, 2560);
        Bitmap glow = Host.field(view, "glowBitmap");
        List<Integer> alphas = new ArrayList<>();
        // This canvas records only the alpha of draws of glowBitmap and ignores every other draw.
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (bitmap == glow) {
                    alphas.add(paint.getAlpha());
                }
            }
        };
        // All three events share one time, and lastEventTime is moved to it so that later gestures
        // start after it.
        long now = lastEventTime = Math.max(SystemClock.uptimeMillis(), lastEventTime + 1000);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The finger goes down at y 100 and jumps to 1500 in a single move.
            MotionEvent event = MotionEvent.obtain(now, now, action, X, action == MotionEvent.ACTION_DOWN ? 100 : 1500, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            if (action != MotionEvent.ACTION_DOWN) {
                // The trail, while the finger drags and after it lifts, starts near full alpha.
                alphas.clear();
                view.onDraw(canvas);
                assertTrue(alphas.size() > 200 && alphas.get(0) > 250);
            }
        }
    }

    @Test
    public void pauseClosesTheMenuAndDisconnectsDestroyCountsTheStart() throws Exception {
        ActivityController<RelaxActivity> controller = launch();
        MenuPlayer menu = Host.field(activity, "menuPlayer");
        swipe(0, -200);
        // Pausing the activity closes the open menu, and frames() lets the close effect be set.
        controller.pause();
        frames();
        assertEquals("menu_close", clip(menu.effectPlayer));
        // After the pause the tap leaves state at 2. The skip sent straight to c.a(activity) does
        // not reach the title view, which stays "Kalevala".
        tap();
        assertEquals(2, state());
        c.a(activity).a().d();
        frames();
        assertEquals("Kalevala", title());

        controller.stop().destroy();
        // Destroying adds one to "start", whose default of 1 gives 2 here. Both players' shadows
        // end in state END.
        assertEquals(2, preferences.getInt("start", 1));
        assertEquals("END", shadowOf(menu.mediaPlayer).getState().name());
        assertEquals("END", shadowOf(activity.ambientPlayer.mediaPlayer).getState().name());
    }
}
