// Stand-in for the services' precondition helper.
package com.google.android.gms.common.internal;

public final class c {
    private c() {}

    /** Null check: returns the reference. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
