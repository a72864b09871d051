// Stand-in for a library the app starts in RelaxApplication.onCreate; the code gives no more, so it does nothing.
package com.a.a;

public final class a {
    private a() {}

    public static void a() {}
}
