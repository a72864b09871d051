// Stand-in for the analytics service's measurement: checks event names for real and writes accepted
// events and name errors to the log; the backend service is not rebuilt.
package com.google.android.gms.measurement;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.c.p;

public class AppMeasurement {
    static final String TAG = "AppMeasurement";
    public final Scope a_4 = new Scope();

    public static final class Scope {
        private final NameChecker nameChecker = new NameChecker();
        private final EventLogger eventLogger = new EventLogger();

        public NameChecker i() {
            return nameChecker;
        }

        public EventLogger h() {
            return eventLogger;
        }
    }

    public static final class NameChecker {
        static final int EMPTY = 1;
        static final int TOO_LONG = 2;
        static final int INVALID_CHARACTERS = 3;
        static final int RESERVED_PREFIX = 4;
        private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

        /** 0 for a valid event name, else the code of what is wrong with it. */
        public int b(String name) {
            if (name == null || name.isEmpty()) {
                return EMPTY;
            }
            if (name.length() > p.y()) {
                return TOO_LONG;
            }
            if (!Character.isLetter(name.charAt(0))) {
                return INVALID_CHARACTERS;
            }
            for (int i = 1; i < name.length(); i++) {
                char character = name.charAt(i);
                if (!Character.isLetterOrDigit(character) && character != '_') {
                    return INVALID_CHARACTERS;
                }
            }
            for (String prefix : RESERVED_PREFIXES) {
                if (name.startsWith(prefix)) {
                    return RESERVED_PREFIX;
                }
            }
            return 0;
        }

        /** Logs the error event for a rejected name. */
        public void a(int code, String param, String value, int length) {
            Log.w(TAG, "Event error " + code + ": " + param + "=" + value + ", length " + length);
        }
    }

    public static final class EventLogger {
        public void a(String origin, String name, Bundle params) {
            Log.i(TAG, "Event " + origin + "/" + name + " " + params);
        }
    }
}
