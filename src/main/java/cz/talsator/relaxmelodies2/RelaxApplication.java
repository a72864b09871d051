/*
 * Application subclass that makes one library call at startup and offers static helpers: a shared
 * interpolator, raw-resource URIs and clamping.
 */
package cz.talsator.relaxmelodies2;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.support.v4.h.b.a;
import android.view.animation.Interpolator;

import java.io.File;

public class RelaxApplication extends Application {
    private static final String TAG = RelaxApplication.class.getSimpleName();

    public static final Interpolator interpolator = new a();

    @Override
    public void onCreate() {
        super.onCreate();

        com.a.a.a.a();
    }

    public static Uri getRawResourceUri(int resId, Context context) {
        return Uri.parse("android.resource" + File.pathSeparator
                + File.separator + File.separator + context.getPackageName()
                + File.separator + resId);
    }

    /**
     * Limits the value to 0..1, for example 1.4 gives 1 and -0.2 gives 0. NaN stays NaN.
     */
    public static float clamp(float value) {
        return Math.max(0f, Math.min(value, 1f));
    }
}
