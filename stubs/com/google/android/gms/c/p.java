// Stand-in for the analytics service's configuration.
package com.google.android.gms.c;

public final class p {
    private p() {}

    /** Nothing to set up in process. */
    public static void R() {}

    /** The longest event name. */
    public static int y() {
        return 40;
    }
}
