// Stand-in for the support library's media button helper: hands a media button intent to the session.
package android.support.v4.media.session;

import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver {
    /** Gives the intent's key event to the session's callback, and returns the event. */
    public static KeyEvent a(e session, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null) {
            session.callback.a(intent);
        }
        return event;
    }
}
