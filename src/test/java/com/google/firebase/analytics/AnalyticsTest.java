/*
 * Drives FirebaseAnalytics.getInstance and logEvent with four names, then gathers, in order, every
 * message logged under the tag "AppMeasurement" and compares them with the expected lines. The
 * valid name is logged with its bundle, two names fail the name check and are reported instead,
 * and "_iap" bypasses the check.
 */
package com.google.firebase.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's analytics wrapper: names are checked before an event is logged. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void validNamesAreLoggedInvalidOnesReportedUnderEvAndIapSkipsTheCheck() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        Bundle params = new Bundle();
        params.putString("item", "Web");
        analytics.logEvent("menu", params);
        analytics.logEvent("1st_launch", null);
        analytics.logEvent("a_name_well_over_the_forty_characters_allowed", null);
        analytics.logEvent("_iap", null);

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMeasurement")) {
            logged.add(item.msg);
        }
        // The long name comes back cut to its first 40 characters plus "...", with its full length
        // of 45, and "1st_launch" comes back whole with length 10. The null bundle given with
        // "_iap" shows as Bundle[{}].
        assertEquals(List.of(
                "Event app/menu Bundle[{item=Web}]",
                "Event error 3: _ev=1st_launch, length 10",
                "Event error 2: _ev=a_name_well_over_the_forty_characters_al..., length 45",
                "Event app/_iap Bundle[{}]"), logged);
    }
}
