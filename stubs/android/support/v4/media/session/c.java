// Stand-in for the support library's media controller: reads its session in process; its transport
// controls call the session's callback.
package android.support.v4.media.session;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads the session's fields and calls its callback directly and synchronously, with no binder or
 * handler between them, and keeps each activity's controller in a weak map.
 */
public class c {
    private static final Map<Activity, c> activityControllers = new WeakHashMap<>();
    private final e session;
    private final TransportControls transportControls;

    c(e session) {
        this.session = session;
        this.transportControls = new TransportControls(session);
    }

    public c(Context context, e.g token) throws RemoteException {
        this(token.session);
    }

    public static void a(Activity activity, c controller) {
        activityControllers.put(activity, controller);
    }

    /** The activity's controller, or null when none was set. */
    public static c a(Activity activity) {
        return activityControllers.get(activity);
    }

    public TransportControls a() {
        return transportControls;
    }

    public m b() {
        return session.state;
    }

    public android.support.v4.media.j c() {
        return session.metadata;
    }

    public void a(a callback) {
        session.controllerCallbacks.add(callback);
    }

    public void b(a callback) {
        session.controllerCallbacks.remove(callback);
    }

    public abstract static class a {
        public void a(android.support.v4.media.j metadata) {}
    }

    public static final class TransportControls {
        private final e session;

        TransportControls(e session) {
            this.session = session;
        }

        public void a() {
            session.callback.b();
        }

        public void b() {
            session.callback.c();
        }

        public void c() {
            session.callback.h();
        }

        public void d() {
            session.callback.d();
        }

        public void e() {
            session.callback.e();
        }

        public void a(String action, Bundle extras) {
            session.callback.a(action, extras);
        }
    }
}
