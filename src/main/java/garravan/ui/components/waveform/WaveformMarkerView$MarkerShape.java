/*
 * A single rounded-rectangle view, used for both the marker's line and its grip, that fills its
 * whole bounds with one paint. setShape records the requested corner radius, elevation and target
 * colour, and a ViewColorTransition created on the first change carries the colour. radius()
 * re-clamps the requested radius against the current size on every draw.
 */
package garravan.ui.components.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.components.NativeMenuRowView$1;
import garravan.ui.components.SheetRoot$$ExternalSyntheticLambda0;
import garravan.ui.reverb.PlayerGlyph$$ExternalSyntheticApiModelOutline0;

public final class WaveformMarkerView$MarkerShape extends View {
    /**
     * Paint flags 7 combine anti-aliasing, bitmap filtering and dithering.
     */
    public final Paint paint = new Paint(7);
    public int targetColor;
    public float requestedRadius;
    public ViewColorTransition colorMotion;

    public WaveformMarkerView$MarkerShape(Context context) {
        super(context);
        // Seeded from the paint's default colour, so the first setShape with any other colour
        // counts as a change.
        this.targetColor = this.paint.getColor();
        setImportantForAccessibility(2);
        setOutlineProvider(new NativeMenuRowView$1(this, (byte) 12));
        if (Build.VERSION.SDK_INT >= 29) {
            PlayerGlyph$$ExternalSyntheticApiModelOutline0.m(this);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawRoundRect(0.0f, 0.0f, getWidth(), getHeight(), radius(), radius(), paint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // invalidateOutline makes the outline provider run again for the new size.
        invalidateOutline();
    }

    public final float radius() {
        // For a 2x50 px line with a requested 198 px radius this returns 1 px, half the width.
        return Math.min(this.requestedRadius, Math.min(getWidth(), getHeight()) / 2.0f);
    }

    public final void setShape(float radius, float elevation, int color) {
        // Elevation is read back from the view, so the comparison is against whatever setElevation
        // last applied.
        boolean geometryChanged = this.requestedRadius != radius || getElevation() != elevation;
        boolean colorChanged = this.targetColor != color;

        if (!geometryChanged && !colorChanged) return;

        this.targetColor = color;
        ViewColorTransition transition = this.colorMotion;
        // The first call builds the transition and sets the paint colour directly, so the initial
        // draw uses the target colour rather than the paint's default.
        if (transition == null) {
         transition = new ViewColorTransition(this, new int[]{color}, new SheetRoot$$ExternalSyntheticLambda0(this, (byte) 27), null);
         this.colorMotion = transition;
         this.paint.setColor(color);
        }
        transition.retarget(color);

        this.requestedRadius = radius;
        setElevation(elevation);
        // Only a geometry change needs a new outline; invalidate always runs because colour or
        // elevation may have changed.
        if (geometryChanged) invalidateOutline();
        invalidate();
    }
}
