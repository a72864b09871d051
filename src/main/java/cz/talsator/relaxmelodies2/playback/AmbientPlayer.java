/*
 * Plays a greeting clip chosen from a stored start counter and the hour of day. When the counter
 * is 1, which is also the default when none is stored, the method logs tutorial_begin and plays
 * the first greeting followed by the instructions. Tutorial completion is logged when the second
 * clip ends. For any other value, the hour picks a group of clips and the counter's remainder
 * picks the clip within that group.
 */
package cz.talsator.relaxmelodies2.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cz.talsator.relaxmelodies2.R;

import java.util.Calendar;

public class AmbientPlayer extends BasePlayer {
    private static final String TAG = AmbientPlayer.class.getSimpleName();
    /**
     * Field initializers run after super(context), so this wrapper already has its base context
     * when the preferences are looked up.
     */
    private final SharedPreferences preferences
            = PreferenceManager.getDefaultSharedPreferences(this);

    private static final int[] HELLO_GENERAL = {
            R.raw.hello_01, R.raw.hello_02, R.raw.hello_03, R.raw.hello_04, R.raw.hello_05,
            R.raw.hello_06, R.raw.hello_07
    };

    private static final int[] HELLO_MIDNIGHT = {
            R.raw.hello_midnight_01, R.raw.hello_midnight_02, R.raw.hello_midnight_03
    };

    private static final int[] HELLO_MORNING = {
            R.raw.hello_morning_01, R.raw.hello_morning_02, R.raw.hello_morning_03
    };

    private static final int[] HELLO_LUNCH = {
            R.raw.hello_lunch_01, R.raw.hello_lunch_02, R.raw.hello_lunch_03
    };

    public AmbientPlayer(Context context) {
        super(context);
    }

    public final void playGreeting() {
        int start = preferences.getInt("start", 1);
        Log.i(TAG, "Start " + start);

        if (start == 1) {
            analytics.logEvent("tutorial_begin", null);
            // playSequence plays these two clips back to back without requesting audio focus.
            playSequence(TutorialCompletionListener.create(this), R.raw.hello_first,
                    R.raw.instructions);
        } else {
            Calendar calendar = Calendar.getInstance();

            // Hours 23 to 3 use the midnight set, 4 to 6 the morning set, 12 to 14 the lunch set,
            // and the rest the general set. For example, start 5 at 13:00 gives 5 % 3 = 2, which
            // is hello_lunch_03. Start 9 at 08:00 gives 9 % 7 = 2, which is hello_03.
            if (calendar.get(Calendar.HOUR_OF_DAY) < 23 && calendar.get(Calendar.HOUR_OF_DAY) >= 4) {
                if (calendar.get(Calendar.HOUR_OF_DAY) >= 4
                        && calendar.get(Calendar.HOUR_OF_DAY) < 7) {
                    play(HELLO_MORNING[start % HELLO_MORNING.length]);
                } else if (calendar.get(Calendar.HOUR_OF_DAY) >= 12
                        && calendar.get(Calendar.HOUR_OF_DAY) <= 14) {
                    play(HELLO_LUNCH[start % HELLO_LUNCH.length]);
                } else {
                    play(HELLO_GENERAL[start % HELLO_GENERAL.length]);
                }
            } else {
                play(HELLO_MIDNIGHT[start % HELLO_MIDNIGHT.length]);
            }
        }
    }
}
