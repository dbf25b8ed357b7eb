/*
 * Both clip routes share one radius: the outline provider receives it at construction and the path
 * is rebuilt from it on each size change, so they stay in step.
 */
package garravan.ui.components;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.view.ViewGroup;


/**
 * Clips its children to a rounded rectangle of the given radius: through the
 * view outline when drawing is hardware accelerated, through a path clip
 * otherwise.
 */
public final class NativeMenuClip extends ViewGroup {
    public final float radius;
    public final Path path = new Path();
    /** Alpha flag set by NativeMenuSurface.publishFill: true while the card's fill is translucent. */
    public boolean contentAlpha;

    public NativeMenuClip(Context context, float radius) {
        super(context);
        this.radius = radius;
        // Children are not clipped to their own bounds; only the rounded shape clips them.
        setClipChildren(false);
        setClipToPadding(false);
        setClipToOutline(true);
        setOutlineProvider(NativeMenuSurfaceKt.menuOutline(radius));
        if (Build.VERSION.SDK_INT >= 29) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode and never measures children.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Intentionally empty: this view does not position its children.
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // rewind clears the path but keeps its storage, and invalidateOutline makes the outline
        // provider be asked again for the new size.
        path.rewind();
        path.addRoundRect(0f, 0f, width, height, radius, radius, Path.Direction.CW);
        invalidateOutline();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        if (canvas.isHardwareAccelerated()) {
            // Hardware rendering already clips to the outline.
            super.dispatchDraw(canvas);
            return;
        }
        // restoreToCount in finally keeps the path clip from leaking into later drawing on the
        // same canvas, even if a child throws.
        int checkpoint = canvas.save();
        try {
            canvas.clipPath(path);
            super.dispatchDraw(canvas);
        } finally {
            canvas.restoreToCount(checkpoint);
        }
    }
}
