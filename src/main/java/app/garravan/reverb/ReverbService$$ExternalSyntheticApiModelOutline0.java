/*
 * API 29 outline used by custom-drawn views: opts the view out of forced dark, which would
 * otherwise recolor the palette the view draws itself.
 */
package app.garravan.reverb;

import android.view.View;

public final class ReverbService$$ExternalSyntheticApiModelOutline0 {
    private ReverbService$$ExternalSyntheticApiModelOutline0() {}

    public static void m(View view) {
        // Only valid where View.setForceDarkAllowed exists, which is API 29 and later.
        view.setForceDarkAllowed(false);
    }
}
