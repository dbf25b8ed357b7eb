/*
 * Clips its children to the shared shape Path while drawing. An outline provider built in the
 * constructor reports that same path as the outline. When the canvas is hardware accelerated and
 * nativeClip is set, dispatchDraw skips the canvas clip and draws the children unclipped by it.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.FrameLayout;

public final class AboutSurfaceContentClip extends FrameLayout {
    /**
     * Only matters on hardware-accelerated canvases; software canvases are always clipped to the
     * path.
     */
    public boolean nativeClip;
    /**
     * Callers change this path in place, and both the canvas clip and the outline provider read
     * it.
     */
    public final Path shape;

    public AboutSurfaceContentClip(Context context) {
        super(context);
        this.shape = new Path();
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO.
        setImportantForAccessibility(2);
        setClipToPadding(false);
        setOutlineProvider(new AboutSurfaceContentClip$1(this));
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        if (canvas.isHardwareAccelerated() && this.nativeClip) {
            super.dispatchDraw(canvas);
        } else {
            // Saving and restoring to this count keeps the path clip from affecting anything drawn
            // after the children.
            int checkpoint = canvas.save();
            canvas.clipPath(this.shape);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(checkpoint);
        }
    }
}
