// Stand-in for the support library's media browser service base: browsers reach this service in process.
package android.support.v4.media;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

public abstract class e extends Service {
    private final IBinder binder = new ServiceBinder(this);
    private android.support.v4.media.session.e.g sessionToken;

    /** The browsing root, or null to refuse the browser. */
    public abstract a a();

    /** Sends the root's children to the result. */
    public abstract void a(h<List<android.support.v4.media.a.i>> result);

    public void a(android.support.v4.media.session.e.g token) {
        sessionToken = token;
    }

    public android.support.v4.media.session.e.g b() {
        return sessionToken;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class a {
        public final String rootId;

        public a(String rootId) {
            this.rootId = rootId;
        }
    }

    public interface h<T> {
        void a(T result);
    }

    /** What a browser gets from bindService: the service itself. */
    static final class ServiceBinder extends Binder {
        final e service;

        ServiceBinder(e service) {
            this.service = service;
        }
    }
}
