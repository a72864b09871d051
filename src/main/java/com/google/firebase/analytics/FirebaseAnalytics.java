/*
 * Wraps a delegate and forwards named events, each with an optional parameter bundle, to the
 * measurement object the delegate holds, after a check on the event name. The players in this app
 * get an instance once with getInstance and then call logEvent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.c.al;
import com.google.android.gms.c.ba;
import com.google.android.gms.c.p;
import com.google.android.gms.measurement.AppMeasurement;

public final class FirebaseAnalytics {
    private final al delegate;
    public static class a_2 {}
    public static class b {}
    public static class c {}
    /**
     * Returns field g of the object that al.a gives back for this context.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return al.a(context).g;
    }

    /**
     * A null bundle becomes an empty one. Any name other than "_iap" goes through a check. A
     * nonzero code is reported with "_ev", a value built from the name, and the name's length, and
     * then the event is dropped.
     */
    public final void logEvent(String eventName, Bundle bundle) {
        AppMeasurement measurement = delegate.f;
        if (bundle == null) {
            bundle = new Bundle();
        }
        p.R();
        if (!"_iap".equals(eventName)) {
            int errorCode = measurement.a_4.i().b(eventName);
            if (errorCode != 0) {
                measurement.a_4.i();
                String errorValue = ba.a(eventName, p.y(), true);
                int length = eventName.length();
                measurement.a_4.i().a(errorCode, "_ev", errorValue, length);
                return;
            }
        }
        measurement.a_4.h().a("app", eventName, bundle);
    }

    public FirebaseAnalytics(al delegate) {
        com.google.android.gms.common.internal.c.a(delegate);
        this.delegate = delegate;
    }
}
