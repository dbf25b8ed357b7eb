/*
 * Draws a thin vertical playhead line at a horizontal fraction of the view's width. bind supplies
 * the colour from the style's markerColor, the density used as stroke width, and whether the line
 * is shown. setPosition moves the line. Each repaints only when something actually changed, and
 * the line spans 97% of the height, matching the marker's inner box.
 */
package garravan.ui.components.waveform;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.components.SheetRootLambda0;

public final class WaveformPlayheadView extends View {
    public final Paint paint;
    public float density;
    public boolean shown;
    public float fraction;
    public int targetColor;
    public ViewColorTransition colorMotion;

    public WaveformPlayheadView(Context context, float density) {
        super(context);
        this.density = density;
        this.paint = new Paint(1);
        setImportantForAccessibility(2);
        if (Build.VERSION.SDK_INT >= 29) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
    }

    public final void bind(WaveformStyle style, float density, boolean shown) {
        int color = style.markerColor;
        // A null colorMotion forces the first bind through even when the inputs match the field
        // defaults.
        if (this.colorMotion == null || this.density != density || this.shown != shown || this.targetColor != color) {
            this.density = density;
            this.shown = shown;
            this.targetColor = color;
            ViewColorTransition transition = this.colorMotion;
            if (transition == null) {
                transition = new ViewColorTransition(this, new int[]{color}, (Function0) new SheetRootLambda0(this, (byte) 28), null);
                this.colorMotion = transition;
                this.paint.setColor(color);
            }
            transition.retarget(color);
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (!this.shown || getWidth() <= 0 || getHeight() <= 0) return;

        // The stroke is 1 dp, capped at the width, and x is clamped by half a stroke so the line
        // is never cut at an edge. For example, at width 200, density 3 and fraction 1, x is
        // 198.5.
        float sw = Math.min(getWidth(), this.density);
        float inset = sw * 0.5f;
        float x = RangesKt.coerceIn(getWidth() * this.fraction, inset, getWidth() - inset);
        float usableHeight = getHeight() * 0.97f;
        float yInset = (getHeight() - usableHeight) * 0.5f;

        Paint p = this.paint;
        p.setStrokeWidth(sw);
        // Paint.setColor also replaces alpha, so the fixed 160 is reapplied on every draw.
        p.setAlpha(160);
        canvas.drawLine(x, yInset, x, getHeight() - yInset, p);
    }

    /**
     * The fraction is stored unclamped; onDraw clamps the resulting x, so values outside 0..1 pin
     * the line to an edge.
     */
    public final void setPosition(float pos) {
        if (this.fraction == pos) return;
        this.fraction = pos;
        invalidate();
    }
}
