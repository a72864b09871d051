/*
 * Starts the service through Host, then launches RelaxActivity, which binds to that service, and
 * checks after the first frame that the title view shows "Kalevala" and that the firefly view
 * exists.
 */
package cz.talsator.relaxmelodies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import cz.talsator.relaxmelodies2.ui.RelaxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric: the activity opens, the service builds its library, the browser connects. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void titleShowsTheCurrentTrack() throws Exception {
        // This must run before the launch: Host registers the clips with the media shadows and
        // routes the activity's bind to this service.
        Host.startService();
        RelaxActivity activity = Host.launch().get();
        TextView title = activity.findViewById(R.id.title);
        System.out.println("Now showing: " + title.getText());
        assertEquals("Kalevala", title.getText().toString());
        assertNotNull(activity.findViewById(R.id.svetluska));
    }
}
