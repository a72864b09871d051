// Stand-in for the analytics service's string helper.
package com.google.android.gms.c;

public final class ba {
    private ba() {}

    /** Cuts the text to max characters, ending in "..." when asked. */
    public static String a(String text, int max, boolean ellipsis) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return ellipsis ? text.substring(0, max) + "..." : text.substring(0, max);
    }
}
