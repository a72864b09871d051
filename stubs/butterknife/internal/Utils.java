// Stand-in for ButterKnife's view utils: finds a required view and casts it.
package butterknife.internal;

import android.view.View;

public final class Utils {
    private Utils() {}

    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> type) {
        View view = source.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("Required view with ID " + id + " for " + who + " was not found.");
        }
        return type.cast(view);
    }
}
