// Stand-in for the support library's media session: keeps its playback state, metadata, queue and
// callback in process, where its controllers read them.
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class e implements QueueItems {
    private final g token = new g(this);
    private final c controller = new c(this);
    final List<c.a> controllerCallbacks = new ArrayList<>();
    final List<e> queue = new ArrayList<>();
    a callback = new a();
    m state;
    android.support.v4.media.j metadata;

    public e(Context context, String tag) {}

    public g d() {
        return token;
    }

    /** Flags: media and transport buttons always reach this in-process session. */
    public void b() {}

    public void a(a callback) {
        callback.session = this;
        this.callback = callback;
    }

    public void a(m state) {
        this.state = state;
    }

    public void a(android.support.v4.media.j metadata) {
        this.metadata = metadata;
        for (c.a controllerCallback : new ArrayList<>(controllerCallbacks)) {
            controllerCallback.a(metadata);
        }
    }

    /** Active: no system service is told in process. */
    public void a() {}

    /** Session activity: no system UI asks for it in process. */
    public void a(PendingIntent activity) {}

    public void a(List<e> queue) {
        this.queue.clear();
        this.queue.addAll(queue);
    }

    /** Release: commands and metadata reach no one after it. */
    public void c() {
        callback = new a();
        controllerCallbacks.clear();
    }

    public c e() {
        return controller;
    }

    /** Session callback; every command does nothing unless overridden. */
    public static class a {
        android.support.v4.media.session.e session;

        public void a() {}

        public void b() {}

        public void c() {}

        public void d() {}

        public void e() {}

        public void f() {}

        public void g() {}

        public void h() {}

        public void a(long queueId) {}

        public void b(long position) {}

        public void a(String command) {}

        public void a(String action, Bundle extras) {}

        public void b(String mediaId) {}

        public void d(String mediaId) {}

        public void c(String query) {}

        public void e(String query) {}

        public void a(Uri uri) {}

        public void b(Uri uri) {}

        public void a(android.support.v4.media.k rating) {}

        /** A media button press: play, pause, play or pause by state, next, previous or stop. */
        public boolean a(Intent mediaButtonEvent) {
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    b();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    c();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (session.state != null && session.state.a() == 3) {
                        c();
                    } else {
                        b();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    d();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    e();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    h();
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Session token: reaches its session. */
    public static final class g {
        final android.support.v4.media.session.e session;

        g(android.support.v4.media.session.e session) {
            this.session = session;
        }
    }
}
