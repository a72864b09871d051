// Stand-in for the support library's notification compat builder and media style: hands on to the
// platform's Notification.Builder and MediaStyle.
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class n {
    public static class b {
        private final Context context;
        private int smallIcon;
        private CharSequence title;
        private CharSequence text;
        private Bitmap largeIcon;
        private PendingIntent contentIntent;
        private boolean ongoing;
        private int visibility = Notification.VISIBILITY_PRIVATE;
        private h style;
        /** The actions, in order; built into the notification by c(). */
        public final ArrayList<Notification.Action> v = new ArrayList<>();

        public b(Context context) {
            this.context = context;
        }

        /** Small icon: the app's icon. */
        public b a() {
            smallIcon = context.getApplicationInfo().icon;
            return this;
        }

        public b a(CharSequence title) {
            this.title = title;
            return this;
        }

        public b b(CharSequence text) {
            this.text = text;
            return this;
        }

        public b a(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public b a(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public b a(boolean ongoing) {
            this.ongoing = ongoing;
            return this;
        }

        /** Public visibility: shown whole on the lock screen. */
        public b b() {
            visibility = Notification.VISIBILITY_PUBLIC;
            return this;
        }

        public b a(int icon, CharSequence title, PendingIntent intent) {
            v.add(new Notification.Action(icon, title, intent));
            return this;
        }

        /** The style, or null for none. */
        public b a(h style) {
            this.style = style;
            return this;
        }

        public Notification c() {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setOngoing(ongoing)
                    .setVisibility(visibility);
            for (Notification.Action action : v) {
                builder.addAction(action);
            }
            if (style != null) {
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(style.compactActions));
                if (style.showCancelButton) {
                    builder.setDeleteIntent(style.cancelIntent);
                }
            }
            return builder.build();
        }
    }

    public static class h {
        private int[] compactActions = new int[0];
        private boolean showCancelButton;
        private PendingIntent cancelIntent;

        /** Session token: the in-process session has no platform token to hand on. */
        public h a(android.support.v4.media.session.e.g token) {
            return this;
        }

        /** Show the cancel button: dismissing the notification sends the cancel intent. */
        public h a() {
            showCancelButton = true;
            return this;
        }

        public h a(PendingIntent cancelIntent) {
            this.cancelIntent = cancelIntent;
            return this;
        }

        /** Indices of the actions shown in the compact view. */
        public h a(int... actions) {
            compactActions = actions;
            return this;
        }
    }
}
