// Stand-in for the support library's notification manager compat: hands on to the platform's.
package android.support.v4.a;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class al {
    /** The id the service runs in the foreground with, so a posted notification replaces that one. */
    private static final int NOTIFICATION_ID = 42;
    private final NotificationManager manager;

    private al(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static al a(Context context) {
        return new al(context);
    }

    public void a(Notification notification) {
        manager.notify(NOTIFICATION_ID, notification);
    }
}
