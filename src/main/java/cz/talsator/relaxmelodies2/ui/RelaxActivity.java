/*
 * Full-screen activity that drives a relaxation player through gestures and sounds. onCreate
 * starts RelaxService, builds the menu and ambient players, sets up the background fade and
 * creates a media browser. The gesture view gets its listener only inside the browser's setup
 * callback, so gestures reach this activity only after that. While the ambient player is silent,
 * up and down swipes step through a menu of sounds kept in a deque, and a task posted three
 * seconds later closes it. Left and right swipes send custom actions, a tap either selects the
 * menu item or toggles playback, and rotation sends a volume. Shared preferences carry the screen
 * flag, a start counter and the last launch time from one launch to the next.
 */
package cz.talsator.relaxmelodies2.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.j;
import android.support.v4.media.session.c;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import cz.talsator.relaxmelodies2.R;
import cz.talsator.relaxmelodies2.RelaxApplication;
import cz.talsator.relaxmelodies2.music.RelaxService;
import cz.talsator.relaxmelodies2.playback.AmbientPlayer;
import cz.talsator.relaxmelodies2.playback.MenuPlayer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RelaxActivity extends android.support.v7.app.c {

    private static final String TAG = RelaxActivity.class.getSimpleName();

    @BindView
    SvetluskaView svetluska;
    @BindView
    TextView title;
    @BindView
    ImageView background;
    /**
     * True from the first up or down swipe until hideMenuTask runs. While it is set, rotation is
     * not sent as volume and a tap selects the menu item instead of toggling playback.
     */
    private boolean menuOpen;
    private SharedPreferences preferences;
    private MenuPlayer menuPlayer;
    AmbientPlayer ambientPlayer;
    private AudioManager audioManager;
    private android.support.v4.media.a mediaBrowser;
    /**
     * Registered with c.a(this) in the browser setup and removed in onPause or on suspension. a(j)
     * touches the views only when the TITLE differs from the shown text, so repeated metadata with
     * the same title neither reloads the background nor restarts the fade.
     */
    private final c.a mediaCallback = new c.a() {
        @Override
        public void a(j metadata) {
            String title = metadata.a("android.media.metadata.TITLE");
            if (!RelaxActivity.this.title.getText().equals(title)) {
                RelaxActivity.this.title.setText(metadata.a("android.media.metadata.TITLE"));
                // MEDIA_ID must be a numeric resource id, or Integer.parseInt throws. A drawable
                // with the same entry name must exist, or the lookup gives 0 and getDrawable
                // throws.
                RelaxActivity.this.background.setImageDrawable(RelaxActivity.this.getResources().getDrawable(RelaxActivity.this.getResources().getIdentifier(RelaxActivity.this.getResources().getResourceEntryName(Integer.parseInt(metadata.a("android.media.metadata.MEDIA_ID"))), "drawable", RelaxActivity.this.getPackageName())));
                // The background fade is started only while the screen preference is on; with it
                // off, the preference listener has already set the background to GONE.
                if (RelaxActivity.this.preferences.getBoolean("screen", true)) {
                    RelaxActivity.this.fadeAnimator.start();
                }
            }
        }
    };
    /**
     * Applies the "screen" preference to the window. SharedPreferences calls it on change, and
     * onCreate calls it directly when state is restored, because registering a listener does not
     * replay a value that is already stored. Keys other than "screen" are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            Log.v(RelaxActivity.TAG, "Preference changed: " + key);
            if ("screen".equals(key)) {
                WindowManager.LayoutParams params = RelaxActivity.this.getWindow().getAttributes();
                // Screen on: brightness -1 means the system default.
                if (preferences.getBoolean("screen", true)) {
                    RelaxActivity.this.background.setVisibility(View.VISIBLE);
                    params.screenBrightness = -1.0f;
                    params.buttonBrightness = -1.0f;
                    // Clearing FLAG_FULLSCREEN and using the low-profile UI keeps the system bars
                    // visible but dimmed, instead of hiding them.
                    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    RelaxActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    // Screen off: brightness 0 for the darkest panel.
                    RelaxActivity.this.background.setVisibility(View.GONE);
                    params.screenBrightness = 0.0f;
                    params.buttonBrightness = 0.0f;
                    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }
                // Changes made to params reach the window only through setAttributes, so this call
                // must follow both branches.
                RelaxActivity.this.getWindow().setAttributes(params);
            }
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so hideMenuTask, posted
     * through it, also runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Plays the close sound only if the menu was open. The menu reset, focus release and flag
     * reset always run, so calling it with the menu closed is harmless.
     */
    private final Runnable hideMenuTask = new Runnable() {
        @Override
        public void run() {
            Log.d(RelaxActivity.TAG, "Menu end");
            if (RelaxActivity.this.menuOpen) {
                MenuPlayer menu = RelaxActivity.this.menuPlayer;
                menu.buildMenu();
                try {
                    // The player must be reset before setDataSource. A MediaPlayer that has
                    // already played is not in the idle state, and setDataSource would throw
                    // IllegalStateException.
                    menu.effectPlayer.reset();
                    menu.effectPlayer.setDataSource(menu, RelaxApplication.getRawResourceUri(R.raw.menu_close, menu));
                    // prepare() is synchronous, so start() can follow directly. An IOException is
                    // rethrown as a RuntimeException that nothing here catches.
                    menu.effectPlayer.prepare();
                    menu.effectPlayer.start();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            RelaxActivity.this.menuPlayer.buildMenu();
            // Pairs with the requestAudioFocus(null, ...) made on each menu swipe. Both calls use
            // a null listener, and focus is abandoned once no matter how many swipes requested it.
            RelaxActivity.this.audioManager.abandonAudioFocus(null);
            RelaxActivity.this.menuOpen = false;
        }
    };
    /**
     * Three 5-second steps on the background alpha (0 to 1, hold at 1, then 1 to 0), 15 seconds in
     * all. Built in onCreate and restarted by mediaCallback when the title changes.
     */
    private final AnimatorSet fadeAnimator = new AnimatorSet();
    private final GestureListener gestureListener = new GestureListener() {
        // Reused by every onRotate call; the one "ambient_volume" entry is overwritten each time
        // rather than a new bundle being built per rotation step.
        final Bundle extras = new Bundle(1);

        @Override
        public void onSwipeUp() {
            FirebaseCrash.logcat(Log.INFO, RelaxActivity.TAG, "Up");
            // Menu gestures are ignored while the ambient player is playing, so menu sounds never
            // overlap it.
            if (!RelaxActivity.this.ambientPlayer.mediaPlayer.isPlaying()) {
                RelaxActivity.this.menuPlayer.stop();
                // The open sound plays once, on the swipe that opens the menu, not on later swipes.
                if (!RelaxActivity.this.menuOpen) {
                    RelaxActivity.this.menuPlayer.playOpenSound();
                }
                RelaxActivity.this.menuOpen = true;
                // Step forward through the menu items
                MenuPlayer menu = RelaxActivity.this.menuPlayer;
                // The deque works as a ring, and selectedItem is -1 before anything is chosen.
                // Example: deque [A,B,C] with -1 gives A and [B,C]; the next up swipe appends A,
                // giving [B,C,A], then takes B, leaving [C,A].
                if (menu.selectedItem != -1) {
                    menu.menuItems.addLast(menu.selectedItem);
                }
                menu.selectedItem = menu.menuItems.removeFirst();
                Log.d(MenuPlayer.TAG, menu.getResources().getResourceEntryName(menu.selectedItem));
                // The screen item plays the sound for the opposite state: with the screen
                // preference on it plays menu_screen_off, and with it off it plays menu_screen_on.
                if (menu.selectedItem == R.raw.menu_screen_on) {
                    menu.play(menu.preferences.getBoolean("screen", true) ? R.raw.menu_screen_off : R.raw.menu_screen_on, false, menu.emptyCompletionListener);
                } else {
                    menu.play(menu.selectedItem, false, menu.emptyCompletionListener);
                }
                // Removing before posting restarts the 3-second timeout on every swipe, so the
                // menu closes 3 s after the last swipe, not the first.
                RelaxActivity.this.handler.removeCallbacks(RelaxActivity.this.hideMenuTask);
                RelaxActivity.this.handler.postDelayed(RelaxActivity.this.hideMenuTask, TimeUnit.SECONDS.toMillis(3));
                // Transient, may-duck focus is requested on every menu swipe; hideMenuTask gives
                // it up.
                RelaxActivity.this.audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        }

        @Override
        public void onSwipeDown() {
            FirebaseCrash.logcat(Log.INFO, RelaxActivity.TAG, "Down");
            if (!RelaxActivity.this.ambientPlayer.mediaPlayer.isPlaying()) {
                RelaxActivity.this.menuPlayer.stop();
                if (!RelaxActivity.this.menuOpen) {
                    RelaxActivity.this.menuPlayer.playOpenSound();
                }
                RelaxActivity.this.menuOpen = true;
                // Step backward through the menu items
                MenuPlayer menu = RelaxActivity.this.menuPlayer;
                // Mirror of onSwipeUp: the current item goes to the front and the last item
                // becomes current. Continuing the example, B with [C,A] becomes [B,C,A] and then A
                // again, so a down swipe undoes an up swipe.
                if (menu.selectedItem != -1) {
                    menu.menuItems.addFirst(menu.selectedItem);
                }
                menu.selectedItem = menu.menuItems.removeLast();
                Log.d(MenuPlayer.TAG, menu.getResources().getResourceEntryName(menu.selectedItem));
                if (menu.selectedItem == R.raw.menu_screen_on) {
                    menu.play(menu.preferences.getBoolean("screen", true) ? R.raw.menu_screen_off : R.raw.menu_screen_on, false, menu.emptyCompletionListener);
                } else {
                    menu.play(menu.selectedItem, false, menu.emptyCompletionListener);
                }
                RelaxActivity.this.handler.removeCallbacks(RelaxActivity.this.hideMenuTask);
                RelaxActivity.this.handler.postDelayed(RelaxActivity.this.hideMenuTask, TimeUnit.SECONDS.toMillis(3));
                RelaxActivity.this.audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        }

        @Override
        public void onSwipeLeft() {
            FirebaseCrash.logcat(Log.INFO, RelaxActivity.TAG, "Left");
            // The pending close is cancelled and run at once, so an open menu closes with its
            // sound and releases focus before the "prev_and_play" action is sent with a null
            // bundle.
            RelaxActivity.this.handler.removeCallbacks(RelaxActivity.this.hideMenuTask);
            RelaxActivity.this.hideMenuTask.run();
            c.a(RelaxActivity.this).a().a("prev_and_play", null);
        }

        @Override
        public void onSwipeRight() {
            FirebaseCrash.logcat(Log.INFO, RelaxActivity.TAG, "Right");
            // Same order as onSwipeLeft: the menu is closed first, then "next_and_play" is sent.
            RelaxActivity.this.handler.removeCallbacks(RelaxActivity.this.hideMenuTask);
            RelaxActivity.this.hideMenuTask.run();
            c.a(RelaxActivity.this).a().a("next_and_play", null);
        }

        @Override
        public void onTap() {
            FirebaseCrash.logcat(Log.INFO, RelaxActivity.TAG, "Tap");
            // "start" is 1 until the first onDestroy increments it, so a tap silences the greeting
            // only after that, and never the first-start tutorial.
            if (RelaxActivity.this.preferences.getInt("start", 1) != 1) {
                RelaxActivity.this.ambientPlayer.stop();
            }
            // A tap with the menu open picks the announced item and closes the menu; it does not
            // toggle playback.
            if (RelaxActivity.this.menuOpen) {
                RelaxActivity.this.handler.removeCallbacks(RelaxActivity.this.hideMenuTask);
                RelaxActivity.this.menuPlayer.onMenuItemSelected();
                RelaxActivity.this.hideMenuTask.run();
                return;
            }
            // With the menu closed, a tap that finds a menu sound playing only stops it. Playback
            // is toggled only when no menu sound is playing.
            if (RelaxActivity.this.menuPlayer.mediaPlayer.isPlaying()) {
                RelaxActivity.this.menuPlayer.stop();
            } else {
                // NONE, STOPPED and PAUSED lead to c.a(this).a().a(), and PLAYING leads to .b().
                // Any other state, for example STATE_BUFFERING, is only logged, so the tap has no
                // effect then.
                switch (c.a(RelaxActivity.this).b().a()) {
                    case PlaybackState.STATE_NONE:
                    case PlaybackState.STATE_STOPPED:
                    case PlaybackState.STATE_PAUSED:
                        c.a(RelaxActivity.this).a().a();
                        return;
                    case PlaybackState.STATE_PLAYING:
                        c.a(RelaxActivity.this).a().b();
                        return;
                    default:
                        Log.w(RelaxActivity.TAG, c.a(RelaxActivity.this).b().toString());
                        return;
                }
            }
        }

        @Override
        public void onRotate(float volume) {
            FirebaseCrash.logcat(Log.VERBOSE, RelaxActivity.TAG, "Volume " + volume);
            // Rotation is dropped while the menu is open. Otherwise the value goes out as the
            // "ambient_volume" custom action, stored under the same key.
            if (!RelaxActivity.this.menuOpen) {
                this.extras.putFloat("ambient_volume", volume);
                c.a(RelaxActivity.this).a().a("ambient_volume", this.extras);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // FLAG_KEEP_SCREEN_ON stays on whatever the screen preference says; that preference only
        // changes brightness and fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The service is started, not only bound, so it keeps running when the browser is let go
        // in onPause.
        startService(new Intent(this, RelaxService.class));
        this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        this.menuPlayer = new MenuPlayer(this);
        this.ambientPlayer = new AmbientPlayer(this);
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        Log.d(TAG, "Accessibility " + accessibilityManager.isEnabled());
        Log.d(TAG, "Touch exploration " + accessibilityManager.isTouchExplorationEnabled());
        setContentView(R.layout.relax);
        // Must follow setContentView, since the views are looked up in the inflated layout. The
        // fade animator below targets background and needs it bound.
        ButterKnife.bind(this);
        this.fadeAnimator.playSequentially(ObjectAnimator.ofFloat(this.background, View.ALPHA, 0.0f, 1.0f).setDuration(TimeUnit.SECONDS.toMillis(5)), ObjectAnimator.ofFloat(this.background, View.ALPHA, 1.0f, 1.0f).setDuration(TimeUnit.SECONDS.toMillis(5)), ObjectAnimator.ofFloat(this.background, View.ALPHA, 1.0f, 0.0f).setDuration(TimeUnit.SECONDS.toMillis(5)));
        // An interpolator set on the AnimatorSet is applied to each of its three child animators.
        this.fadeAnimator.setInterpolator(RelaxApplication.interpolator);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // On a fresh launch the screen flag is forced back to true. After a recreation the stored
        // value is kept and applied by hand just below.
        if (savedInstanceState == null) {
            this.preferences.edit().putBoolean("screen", true).apply();
        }
        this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
        if (savedInstanceState != null) {
            this.preferenceListener.onSharedPreferenceChanged(this.preferences, "screen");
        }
        long currentTime = System.currentTimeMillis();
        // last_launch defaults to now, so the first launch gives 0 days. Example: a last launch
        // 100 days ago gives 100, which is over 90 and shows the dialog.
        long lastLaunchTime = this.preferences.getLong("last_launch", currentTime);
        long daysSinceLastLaunch = TimeUnit.MILLISECONDS.toDays(currentTime - lastLaunchTime);
        Log.d(TAG, daysSinceLastLaunch + " days since last launch");
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The dialog is shown on the first start (start still 1), after more than 90 days away,
        // with the music volume at 0, or with accessibility or touch exploration on. Otherwise
        // only a fresh launch may play the greeting.
        if (this.preferences.getInt("start", 1) == 1 || daysSinceLastLaunch > 90 || this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 || accessibilityManager.isTouchExplorationEnabled() || accessibilityManager.isEnabled()) {
            // The builder's a(...) receives true for a returning start (start above 1 and under 90
            // days) or when accessibility is on. It receives false on the first start or after a
            // long absence. At exactly 90 days neither day test holds, so a dialog raised by 0
            // volume gets false unless accessibility is on.
            android.support.v7.app.b alert = new android.support.v7.app.b.a(this).a(this.preferences.getInt("start", 1) > 1 && daysSinceLastLaunch < 90 || accessibilityManager.isTouchExplorationEnabled() || accessibilityManager.isEnabled()).a().a(DismissClickListener.getInstance()).a(ActivityCancelListener.create(this)).b();
            alert.setOwnerActivity(this);
            alert.show();
        } else if (savedInstanceState == null) {
            // The greeting is considered only on a fresh launch, and only when more than 60
            // minutes have passed since the previous one.
            if (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - this.preferences.getLong("last_launch", System.currentTimeMillis())) > 60) {
                this.ambientPlayer.playGreeting();
            }
        }
        // Browser callbacks. a() does the setup, while b() and c(), which log suspension and
        // failure, both take the gesture listener away again.
        this.mediaBrowser = new android.support.v4.media.a(this, new ComponentName(this, RelaxService.class), new android.support.v4.media.a.b() {
            @Override
            public void a() {
                try {
                    // Gestures reach this activity only from this point, after a successful
                    // connection.
                    RelaxActivity.this.svetluska.setGestureListener(RelaxActivity.this.gestureListener);
                    android.support.v4.media.session.e.g token = RelaxActivity.this.mediaBrowser.c();
                    c mediaController = new c(RelaxActivity.this, token);
                    c.a(RelaxActivity.this, mediaController);
                    c.a(RelaxActivity.this).a(RelaxActivity.this.mediaCallback);
                    // mediaCallback is run once by hand with the result of c.a(this).c(), so the
                    // title and background are filled in without waiting for a change.
                    RelaxActivity.this.mediaCallback.a(c.a(RelaxActivity.this).c());
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void b() {
                Log.w(RelaxActivity.TAG, "Connection suspended");
                RelaxActivity.this.svetluska.setGestureListener(null);
                try {
                    // A NullPointerException from this removal is reported to FirebaseCrash and
                    // logged rather than rethrown.
                    c.a(RelaxActivity.this).b(RelaxActivity.this.mediaCallback);
                } catch (NullPointerException e) {
                    FirebaseCrash.report(e);
                    Log.w(RelaxActivity.TAG, e);
                }
            }

            @Override
            public void c() {
                Log.e(RelaxActivity.TAG, "Connection failed!");
                RelaxActivity.this.svetluska.setGestureListener(null);
            }
        });
        this.preferences.edit().putLong("last_launch", System.currentTimeMillis()).apply();
    }

    static void cancelDialog(DialogInterface dialog) {
        dialog.cancel();
    }

    /**
     * Plays the greeting on the given activity's ambient player; it is the only place outside
     * onCreate that starts the greeting.
     */
    static void onDialogCancel(RelaxActivity activity) {
        activity.ambientPlayer.playGreeting();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "Focus " + hasFocus);
        if (hasFocus) {
            // Each time the window regains focus, the system UI state that matches the screen
            // preference is applied again.
            if (this.preferences.getBoolean("screen", true)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                // With the screen off, regaining focus sets fullscreen again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with mediaBrowser.b() in onPause; gestures come back only when the browser's a()
        // callback runs again.
        this.mediaBrowser.a();
        FirebaseAnalytics.getInstance(this).logEvent("app_open", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An open menu is closed on pause, with its close sound and focus release, so it is not
        // left open or holding focus after the activity leaves the foreground.
        if (this.menuOpen) {
            this.handler.removeCallbacks(this.hideMenuTask);
            this.hideMenuTask.run();
        }
        // The browser is released and gestures are detached before the callback is removed, so no
        // gesture can reach a half-detached controller.
        this.mediaBrowser.b();
        this.svetluska.setGestureListener(null);
        try {
            c.a(this).b(this.mediaCallback);
        } catch (NullPointerException e) {
            FirebaseCrash.report(e);
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onDestroy() {
        // start counts destroys: it is 1 until the first onDestroy stores 2. The first-start
        // dialog and the greeting check in onTap both test for the value 1.
        this.preferences.edit().putInt("start", this.preferences.getInt("start", 1) + 1).apply();
        this.preferences.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
        // Both players are released after the preference listener is removed, so no preference
        // change can reach the activity during teardown.
        this.menuPlayer.release();
        this.ambientPlayer.release();
        super.onDestroy();
    }
}
