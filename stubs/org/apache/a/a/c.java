// Stand-in for commons-lang's string utils under the name the code uses: hands on to the real library.
package org.apache.a.a;

import org.apache.commons.lang3.StringUtils;

public final class c {
    private c() {}

    /** Contains, ignoring case. */
    public static boolean a(CharSequence text, CharSequence searched) {
        return StringUtils.containsIgnoreCase(text, searched);
    }
}
