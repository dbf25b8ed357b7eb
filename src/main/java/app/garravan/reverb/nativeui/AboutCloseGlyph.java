/*
 * Draws the close icon as a plain view whose drawable fills its bounds. The icon is scaled by the
 * display metrics' density rather than by any appearance object, and the tint is fixed at
 * construction.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import garravan.ui.reverb.ReverbIconDrawable;

public final class AboutCloseGlyph extends View {
    public final @NonNull ReverbIconDrawable icon;

    public AboutCloseGlyph(@NonNull Context context, int tint) {
        super(context);
        icon = new ReverbIconDrawable(
            ReverbIcon.Close,
            getResources().getDisplayMetrics().density,
            tint
        );
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // It is kept important for accessibility but not screen-reader focusable, so it takes part
        // in the tree without becoming a separate stop.
        setScreenReaderFocusable(false);
    }

    @Override public final void onDraw(@NonNull Canvas canvas) {
        icon.draw(canvas);
    }

    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Stretching the drawable to the new size on each resize keeps onDraw in step with the
        // view's bounds.
        icon.setBounds(0, 0, width, height);
    }

    @NonNull @Override public final CharSequence getAccessibilityClassName() {
        // Reports the generic View class name so services see no subclass-specific role.
        return View.class.getName();
    }
}
