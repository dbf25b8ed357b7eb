/*
 * A shared outline provider that gives a view a plain rectangular outline covering its full
 * current size, with no rounding.
 */
package garravan.ui.components;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RectangularViewportOutline extends ViewOutlineProvider {
    public static final RectangularViewportOutline INSTANCE = new RectangularViewportOutline();

    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View view, Outline outline) {
        view.getClass();
        outline.getClass();
        // The rectangle is relative to the view's own origin, so the view's position in its parent
        // doesn't matter.
        outline.setRect(0, 0, view.getWidth(), view.getHeight());
    }
}
