// Stand-in for the support library's media description and its builder.
package android.support.v4.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

/**
 * Keeps the six values the builder was given and returns each as given, as the library's media
 * description does.
 */
public class i {
    private final String mediaId;
    private final CharSequence title;
    private final CharSequence subtitle;
    private final Bitmap iconBitmap;
    private final Bundle extras;
    private final Uri mediaUri;

    private i(a builder) {
        mediaId = builder.mediaId;
        title = builder.title;
        subtitle = builder.subtitle;
        iconBitmap = builder.iconBitmap;
        extras = builder.extras;
        mediaUri = builder.mediaUri;
    }

    public String a() {
        return mediaId;
    }

    public CharSequence b() {
        return title;
    }

    public CharSequence c() {
        return subtitle;
    }

    public Bitmap d() {
        return iconBitmap;
    }

    public Bundle e() {
        return extras;
    }

    public Uri f() {
        return mediaUri;
    }

    public static class a {
        private String mediaId;
        private CharSequence title;
        private CharSequence subtitle;
        private Bitmap iconBitmap;
        private Bundle extras;
        private Uri mediaUri;

        public a a(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        public a b(CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public a a(Uri mediaUri) {
            this.mediaUri = mediaUri;
            return this;
        }

        public a a(Bitmap iconBitmap) {
            this.iconBitmap = iconBitmap;
            return this;
        }

        public a a(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public i a() {
            return new i(this);
        }
    }
}
