/*
 * Caches display density, scaled density and the configuration font scale, and reports when any of
 * them changes.
 */
package garravan.ui.components;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ComponentMetrics {
    public float density;
    public float fontScale;
    public float textScale;

    public ComponentMetrics(final Context context) {
        super();
        this.density = context.getResources().getDisplayMetrics().density;
        this.fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        this.textScale = context.getResources().getConfiguration().fontScale;
    }

    /**
     * Leaves all three values at zero, so the first changed call with real metrics returns true.
     */
    public ComponentMetrics() {
        super();
    }

    public final boolean changed(final Context context) {
        final DisplayMetrics display = context.getResources().getDisplayMetrics();
        final float nextTextScale = context.getResources().getConfiguration().fontScale;
        // Uses exact float comparison; on any difference all three values are replaced and true is
        // returned, so each change is reported once.
        if (this.density == display.density && this.fontScale == display.scaledDensity && this.textScale == nextTextScale) return false;
        else {
            this.density = display.density;
            this.fontScale = display.scaledDensity;
            this.textScale = nextTextScale;
            return true;
        }
    }
}
