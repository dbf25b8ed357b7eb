/*
 * Paints a wrapped drawable only in the status-bar inset bands around its bounds and leaves the
 * interior unpainted. updateInsets reads the status-bar insets from the window insets and
 * invalidates only when they change. draw turns the stored insets into a clamped inner rectangle
 * and paints the wrapped drawable through up to four clipped bands via drawRegion. The outline is
 * empty, so the wrapper casts no shadow.
 */
package garravan.ui.components;

import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

public final class NativeStatusBarProtection extends DrawableWrapper {
    public @NotNull Insets statusInsets;
    public NativeStatusBarAppearance appearance;

    public NativeStatusBarProtection(final Drawable statusDrawable) {
        super(statusDrawable);
    }

    public final void updateInsets(final @NotNull WindowInsetsCompat insets) {
        final Insets next = insets.getInsets(
                WindowInsetsCompat.Type.statusBars()
        );
        // Equal insets return early, so repeated insets dispatches with unchanged values never
        // trigger a redraw.
        if (statusInsets.equals(next)) return;
        statusInsets = next;
        invalidateSelf();
    }

    /** Draws the wrapped drawable only in the inset bands along the edges of the bounds. */
    @Override
    public final void draw(final @NotNull Canvas canvas) {
        if (getBounds().isEmpty() || statusInsets.equals(Insets.NONE)) return;
        // Each inset is clamped so the inner rectangle stays inside the bounds and never inverts.
        // With bounds 0,0,1080,2400 and only a top inset of 96, top is 96 and bottom, left and
        // right stay at the edges, so only the top band is painted. A top inset of 3000 clamps to
        // 2400, and the top band then covers everything.
        final int top = getBounds().top + RangesKt.coerceIn(
                statusInsets.top,
                0,
                getBounds().height()
        );
        final int bottom = RangesKt.coerceIn(
                getBounds().bottom - (statusInsets.bottom < 0 ? 0 : statusInsets.bottom),
                top,
                getBounds().bottom
        );
        final int left = getBounds().left + RangesKt.coerceIn(
                statusInsets.left,
                0,
                getBounds().width()
        );
        final int right = RangesKt.coerceIn(
                getBounds().right - (statusInsets.right < 0 ? 0 : statusInsets.right),
                left,
                getBounds().right
        );
        // The top and bottom bands span the full width, and the side bands fill only the space
        // between them, so no corner is painted twice.
        drawRegion(canvas, getBounds().left, getBounds().top, getBounds().right, top);
        drawRegion(canvas, getBounds().left, bottom, getBounds().right, getBounds().bottom);
        drawRegion(canvas, getBounds().left, top, left, bottom);
        drawRegion(canvas, right, top, getBounds().right, bottom);
    }

    public final void drawRegion(final @NotNull Canvas canvas, final int left, final int top, final int right, final int bottom) {
        // Empty bands are skipped, which drops the sides and bottom when only the top inset is
        // set.
        if (left >= right || top >= bottom) return;
        final int count = canvas.save();
        try {
            canvas.clipRect(left, top, right, bottom);
            super.draw(canvas);
        } finally {
            // Restoring in finally stops the clip from leaking into later drawing if the wrapped
            // draw throws.
            canvas.restoreToCount(count);
        }
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because the unpainted interior shows whatever lies
        // beneath.
        return -3;
    }

    @Override
    public final void getOutline(final @NotNull Outline outline) {
        outline.setEmpty();
        // An empty outline with zero alpha means elevation casts no shadow from this drawable.
        outline.setAlpha(0f);
    }
}
