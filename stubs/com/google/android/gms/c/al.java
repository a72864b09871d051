// Stand-in for the analytics service's per-app entry point: holds the measurement and the app's analytics wrapper.
package com.google.android.gms.c;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class al {
    private static al instance;
    public final AppMeasurement f = new AppMeasurement();
    public final FirebaseAnalytics g = new FirebaseAnalytics(this);

    private al() {}

    /** One per app. */
    public static synchronized al a(Context context) {
        if (instance == null) {
            instance = new al();
        }
        return instance;
    }
}
