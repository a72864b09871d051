// Stand-in for the support library's media metadata and its builder.
package android.support.v4.media;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Keys aren't type-checked, unlike the library, which throws IllegalArgumentException for a known
 * key given the wrong value type.
 */
public class j {
    private final Bundle values;

    private j(Bundle values) {
        this.values = values;
    }

    public String a(String key) {
        CharSequence value = values.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    public Bitmap b(String key) {
        return values.getParcelable(key);
    }

    public static class a {
        private final Bundle values;

        public a() {
            values = new Bundle();
        }

        public a(j source) {
            values = new Bundle(source.values);
        }

        public a a(String key, String value) {
            values.putCharSequence(key, value);
            return this;
        }

        public a a(String key, long value) {
            values.putLong(key, value);
            return this;
        }

        public a a(String key, Bitmap value) {
            values.putParcelable(key, value);
            return this;
        }

        public j a() {
            return new j(new Bundle(values));
        }
    }
}
