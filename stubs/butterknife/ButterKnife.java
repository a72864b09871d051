// Stand-in for ButterKnife's entry point: builds the activity's generated _ViewBinding by reflection.
package butterknife;

import android.app.Activity;
import android.view.View;

/**
 * Builds the activity's exact-class _ViewBinding by reflection; unlike ButterKnife, it neither
 * searches superclasses nor caches constructors.
 */
public final class ButterKnife {
    private ButterKnife() {}

    public static Unbinder bind(Activity target) {
        View source = target.getWindow().getDecorView();
        try {
            Class<?> binding = Class.forName(target.getClass().getName() + "_ViewBinding");
            return (Unbinder) binding.getConstructor(target.getClass(), View.class).newInstance(target, source);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to bind views for " + target.getClass().getName(), e);
        }
    }
}
