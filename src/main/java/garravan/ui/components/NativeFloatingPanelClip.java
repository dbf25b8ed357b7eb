/*
 * A frame layout that clips its children to a path owned and rebuilt by its host panel. On a
 * hardware canvas with nativeClip set it relies on the outline clip; otherwise it clips the canvas
 * to the path itself.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public final class NativeFloatingPanelClip extends FrameLayout {

    /**
     * Written by the host after it fills shape, and true only when an outline built from shape can
     * clip.
     */
    public boolean nativeClip;
    public final Path shape = new Path();

    public NativeFloatingPanelClip(Context context) {
        super(context);

        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipToPadding(false);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // From API 30 an outline accepts any path; older versions accept only a convex
                // path, so the same shape is passed as convex.
                if (Build.VERSION.SDK_INT >= 30) {
                    outline.setPath(shape);
                } else {
                    outline.setConvexPath(shape);
                }
            }
        });
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        NativeFloatingPanelClip surface = this;
        if (canvas.isHardwareAccelerated() && surface.nativeClip) {
            super.dispatchDraw(canvas);
            return;
        }
        // Saving and restoring keeps the path clip from affecting anything drawn later on the same
        // canvas.
        int saved = canvas.save();
        // Software canvases and outlines that cannot clip fall back to clipping the path directly.
        canvas.clipPath(shape);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
