/*
 * Shows one incidents glyph, drawn by a ReverbIconDrawable that covers the whole view, with a
 * color transition bound to the view. The drawable's visibility follows the view's aggregated
 * visibility, and it is switched off when the view detaches.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import garravan.ui.animation.view.ViewColorTransition;

public final class IncidentStatusIcon extends View {
    public final ReverbIconDrawable icon;
    public final ViewColorTransition colorMotion;

    public IncidentStatusIcon(Context context, int color) {
        super(context);
        // The drawable is scaled by the display density and starts in the given color.
        icon = new ReverbIconDrawable(ReverbIcon.Incidents, getResources().getDisplayMetrics().density, color);
        colorMotion = new ViewColorTransition(this, new int[]{color},
                new PublishDividerRef(0, this, IncidentStatusIcon.class, "applyColor", "applyColor()V", 0,
                (byte) 11), null);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Tints the glyph with the transition's current color and redraws. */
    public final void applyColor() {
        icon.setTint(colorMotion.color(0));
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Marks the drawable hidden, without restarting it, before the superclass detach runs.
        icon.setVisible(false, false);
        invalidate();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Throws at once on a null canvas, before anything is drawn.
        canvas.getClass();
        icon.draw(canvas);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The drawable is always given the full view area, from the origin to the new width and
        // height.
        icon.setBounds(0, 0, w, h);
    }

    @Override
    public final void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        icon.setVisible(isVisible, false);
        invalidate();
    }
}
