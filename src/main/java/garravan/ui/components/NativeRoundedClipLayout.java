/*
 * A FrameLayout that rounds its corners two ways: through outline clipping, and, when built with
 * clipping on, through a path it clips to while drawing. Size and radius changes both go through
 * rebuildClip, which reshapes the path and invalidates the outline; draw applies the path only on
 * a software canvas or while detached.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public abstract class NativeRoundedClipLayout extends FrameLayout {
    public final RectF bounds;
    public final Path path;
    public Float radiusPx;
    public boolean roundedClippingEnabled;

    public NativeRoundedClipLayout(Context context, Float radiusPx, boolean clip) {
        super(context);
        this.radiusPx = radiusPx;
        // Path and bounds exist only when clip is true, and later code reads a null path as no
        // path clipping; setWillNotDraw(false) makes sure draw runs.
        path = clip ? new Path() : null;
        bounds = clip ? new RectF() : null;
        roundedClippingEnabled = true;
        if (clip) setWillNotDraw(false);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // Same radius rule as rebuildClip: null means fully rounded, capped at half the
                // shorter side.
                float max = Math.min(view.getWidth(), view.getHeight()) / 2.0f;
                Float r = NativeRoundedClipLayout.this.radiusPx;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                    Math.min(r != null ? r.floatValue() : max, max));
            }
        });
    }

    public final void setClipRadiusPx(Float next) {
        boolean unchanged = radiusPx == null ? next == null : next != null &&
            radiusPx.floatValue() == next.floatValue();
        if (unchanged) return;
        radiusPx = next;
        rebuildClip(getWidth(), getHeight());
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildClip(w, h);
    }

    public final void rebuildClip(int w, int h) {
        Path p = path;
        RectF rect = bounds;
        if (p != null && rect != null) {
            // A null radius means fully rounded ends, and any radius is capped at half the shorter
            // side. Example: 200×80 px caps at 40, so 12 stays 12 while null or 60 become 40.
            float max = Math.min(w, h) / 2.0f;
            float radius = Math.min(radiusPx != null ? radiusPx.floatValue() : max, max);
            rect.set(0.0f, 0.0f, w, h);
            p.rewind();
            p.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
        invalidateOutline();
    }

    @Override public final void draw(Canvas canvas) {
        Path p = path;
        // Hardware-accelerated, attached drawing relies on the outline clip instead.
        if (roundedClippingEnabled && p != null &&
            (!canvas.isHardwareAccelerated() || !isAttachedToWindow())) {
            int save = canvas.save();
            try {
                canvas.clipPath(p);
                super.draw(canvas);
            } finally {
                // Restored in finally so a throwing child draw cannot leave the clip on the
                // canvas.
                canvas.restoreToCount(save);
            }
        } else {
            super.draw(canvas);
        }
    }

    public final void setRoundedClippingEnabled(boolean enabled) {
        if (roundedClippingEnabled == enabled) return;
        roundedClippingEnabled = enabled;
        setClipToOutline(enabled);
        invalidateOutline();
        invalidate();
    }

    // The clip path is only built when bit 4 of the flags is set.
    public NativeRoundedClipLayout(Context context, int flags) {
        this(context, null, (flags & 4) != 0);
    }
}
