/*
 * Audio-only menu that keeps a list of raw clip ids for its entries and plays an opening sound on
 * a separate effect player. It acts on the chosen entry by toggling preferences, opening the web
 * page, playing clips, or calling the browser built for RelaxService. selectedItem holds the
 * chosen clip id, and onMenuItemSelected switches on it. Each selection is logged as a menu
 * analytics event with an item parameter.
 */
package cz.talsator.relaxmelodies2.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.a;
import android.support.v4.media.session.c;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import cz.talsator.relaxmelodies2.R;
import cz.talsator.relaxmelodies2.RelaxApplication;
import cz.talsator.relaxmelodies2.music.RelaxService;

import java.io.IOException;
import java.util.LinkedList;

public class MenuPlayer extends BasePlayer {
    public static final String TAG = MenuPlayer.class.getSimpleName();
    /**
     * Ordered clip ids of the menu entries; buildMenu refills the list.
     */
    public final LinkedList<Integer> menuItems = new LinkedList<>();
    public int selectedItem;
    /**
     * A second player for the open sound, so that effect does not replace the clip on mediaPlayer.
     */
    public final MediaPlayer effectPlayer = new MediaPlayer();
    private final a browser;
    public final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    public MenuPlayer(Context context) {
        super(context);

        buildMenu();
        // Of the three callbacks, only the one logging "Browser connected" plays anything. It maps
        // the current track's media id to an info_ clip.
        browser = new a(
                this, new ComponentName(this, RelaxService.class), new a.b() {
            @Override
            public final void a() {
                Log.d(TAG, "Browser connected");

                try {
                    c controllerCompat = new c(MenuPlayer.this,
                            browser.c());
                    // MEDIA_ID must be a decimal resource id, or parseInt throws
                    // NumberFormatException.
                    int trackResId = Integer.parseInt(
                            controllerCompat.c().a("android.media.metadata.MEDIA_ID"));
                    // Maps the track id to its entry name; for example, a track named rain looks
                    // up raw/info_rain. getIdentifier returns 0 when no such clip exists.
                    String trackName = getResources().getResourceEntryName(trackResId);
                    play(getResources().getIdentifier(
                            "info_" + trackName, "raw", getPackageName()));
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    // Runs whether playback succeeded or threw.
                    browser.b();
                }
            }

            @Override
            public final void c() {
                Log.e(TAG, "Connection failed");
            }

            @Override
            public final void b() {
                Log.w(TAG, "Connection suspended");
            }
        });
    }

    /**
     * Rebuilds from scratch, so repeated calls do not duplicate entries. It resets selectedItem to
     * -1, which the switch sends to its default branch. The play-mode entries cover the modes
     * other than the stored playback_mode: 0 album, 1 track, 2 random, with 0 as the default. For
     * example, mode 1 yields album and random, giving seven entries. A value outside 0..2 adds all
     * three.
     */
    public final void buildMenu() {
        menuItems.clear();
        selectedItem = -1;

        menuItems.add(R.raw.menu_info);
        menuItems.add(R.raw.menu_screen_on);
        menuItems.add(R.raw.menu_web);
        menuItems.add(R.raw.menu_instructions);
        menuItems.add(R.raw.menu_secret);

        if (preferences.getInt("playback_mode", 0) != 0) {
            menuItems.add(R.raw.menu_play_album);
        }

        if (preferences.getInt("playback_mode", 0) != 1) {
            menuItems.add(R.raw.menu_play_track);
        }

        if (preferences.getInt("playback_mode", 0) != 2) {
            menuItems.add(R.raw.menu_play_random);
        }
    }

    /**
     * Rebuilds the menu first so it reflects the current playback_mode. The effect neither
     * requests audio focus nor touches mediaPlayer.
     */
    public final void playOpenSound() {
        buildMenu();

        try {
            effectPlayer.reset();
            effectPlayer.setDataSource(this, RelaxApplication.getRawResourceUri(R.raw.menu_open, this));
            effectPlayer.prepare();
            effectPlayer.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * selectedItem must be a raw resource id, because getResourceEntryName throws for -1 before
     * the switch is reached.
     */
    public final void onMenuItemSelected() {
        final Bundle parameter = new Bundle(1);
        FirebaseCrash.logcat(Log.DEBUG, TAG,
                getResources().getResourceEntryName(selectedItem));
        switch (selectedItem) {
            case R.raw.menu_web: {
                parameter.putString("item", "Web");

                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.web))));
                break;
            }

            case R.raw.menu_screen_on: {
                parameter.putString("item", "Screen");

                // Flips the stored screen flag. A missing key counts as true, so the first toggle
                // stores false.
                preferences
                        .edit()
                        .putBoolean("screen", !preferences.getBoolean("screen", true))
                        .apply();
                break;
            }

            case R.raw.menu_play_track: {
                parameter.putString("item", "Track");

                // The new playback_mode shows in the menu only after the next buildMenu, for
                // example through playOpenSound.
                preferences
                        .edit()
                        .putInt("playback_mode", 1)
                        .apply();
                break;
            }

            case R.raw.menu_play_album: {
                parameter.putString("item", "Album");

                preferences
                        .edit()
                        .putInt("playback_mode", 0)
                        .apply();
                break;
            }

            case R.raw.menu_play_random: {
                parameter.putString("item", "Random");

                preferences
                        .edit()
                        .putInt("playback_mode", 2)
                        .apply();
                break;
            }

            case R.raw.menu_info: {
                parameter.putString("item", "Info");

                // The info clip is played later from the browser callback, not here.
                browser.a();
                break;
            }

            case R.raw.menu_instructions: {
                parameter.putString("item", "Instructions");
                play(R.raw.instructions);
                break;
            }

            case R.raw.menu_secret: {
                parameter.putString("item", "Secret");
                play(R.raw.secret);
                break;
            }

            default: {
                // Logs the raw id as the item, so unexpected values still reach analytics.
                parameter.putString("item", String.valueOf(selectedItem));
                Log.wtf(TAG, "Unhandled menu item " + selectedItem);
                break;
            }
        }
        // Runs after every branch, including default.
        analytics.logEvent("menu", parameter);
    }

    @Override
    public final void release() {
        effectPlayer.release();
        super.release();
    }
}
