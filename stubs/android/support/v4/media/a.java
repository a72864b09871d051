// Stand-in for the support library's media browser: binds the browser service and takes its root and session token in process.
package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes the root and session token straight from the bound service object, so only an e service
 * running in this process can connect; any other binder reports failure through callback c().
 */
public class a {
    private final Context context;
    private final ComponentName component;
    private final b callback;
    private boolean bound;
    private android.support.v4.media.session.e.g token;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!bound) {
                return;
            }
            e service = binder instanceof e.ServiceBinder ? ((e.ServiceBinder) binder).service : null;
            if (service == null || service.a() == null) {
                callback.c();
                return;
            }
            token = service.b();
            callback.a();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            token = null;
            if (bound) {
                callback.b();
            }
        }
    };

    public a(Context context, ComponentName component, b callback) {
        this.context = context;
        this.component = component;
        this.callback = callback;
    }

    /** Connects: binds the service; the callback hears the outcome. */
    public void a() {
        if (bound) {
            return;
        }
        bound = context.bindService(new Intent("android.media.browse.MediaBrowserService").setComponent(component),
                connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            callback.c();
        }
    }

    /** Disconnects. */
    public void b() {
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        token = null;
    }

    /** The session token; only while connected. */
    public android.support.v4.media.session.e.g c() {
        if (token == null) {
            throw new IllegalStateException("c() called while not connected");
        }
        return token;
    }

    /** Connection callback: a() connected, b() suspended, c() failed. */
    public static class b {
        public void a() {}

        public void b() {}

        public void c() {}
    }

    /** A browsable or playable item. */
    public static class i {
        private final android.support.v4.media.i description;
        public final int flags;

        public i(android.support.v4.media.i description, int flags) {
            this.description = description;
            this.flags = flags;
        }

        public android.support.v4.media.i a() {
            return description;
        }

        public String b() {
            return description.a();
        }
    }
}
