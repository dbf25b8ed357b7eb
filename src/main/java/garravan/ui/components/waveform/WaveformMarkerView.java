/*
 * Draws a waveform marker as a ViewGroup holding two MarkerShape children: a thin line and a grip.
 * bind stores density, active and cursor, then pushes colour, radius and elevation to both shapes.
 * It requests a layout only when one of those three inputs changed. onMeasure derives a centred
 * inner box and exact child sizes from the stored fields, and onLayout positions each child inside
 * that box through onLayout$place, so sizes always follow whatever bind last stored.
 */
package garravan.ui.components.waveform;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.components.SheetRootLambda0;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;


public final class WaveformMarkerView extends ViewGroup {
    public final MarkerShape grip;
    public final MarkerShape line;
    public float density;
    public boolean active;
    public boolean cursor;
    /**
     * Size of the centred inner box, written by onMeasure and read by onLayout$place; both stay
     * zero until the first measure.
     */
    public int innerWidth;
    public int innerHeight;

    public WaveformMarkerView(Context context, float density) {
        super(context);
        this.density = density;
        this.line = new MarkerShape(context);
        this.grip = new MarkerShape(context);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so the marker is hidden from accessibility
        // services.
        setImportantForAccessibility(2);
        // With clipping off, children and their elevation shadows may draw past this view's
        // bounds.
        setClipChildren(false);
        setClipToPadding(false);
        addView(this.line);
        addView(this.grip);
        if (Build.VERSION.SDK_INT >= 29) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
    }

    public final void bind(WaveformStyle style, float density, boolean active, boolean cursor, float alpha) {
        // Computed before the fields are overwritten. Only these three inputs change measured
        // sizes, so a colour or alpha change alone repaints without a relayout.
        boolean layoutChanged = this.active != active || this.cursor != cursor || this.density != density;
        this.density = density;
        this.active = active;
        this.cursor = cursor;
        setAlpha(RangesKt.coerceIn(alpha, 0.0f, 1.0f));
        int color = active ? style.emphasisColor : style.markerColor;
        // A 99 dp radius far exceeds the line's width, so MarkerShape.radius clamps it to half the
        // smaller side and the line gets fully rounded ends.
        float lineRadius = density * 99.0f;
        this.line.setShape(lineRadius, 0.0f, color);

        // An infinite radius is likewise clamped, which turns the 6x6 dp cursor grip into a
        // circle. A normal grip's 7 dp radius is clamped to 4 dp, half its 8 dp width.
        float gripRadius = cursor ? Float.POSITIVE_INFINITY : 7.0f * density;
        // Elevation in dp is 4 for an active cursor, 3 for an active non-cursor, and 1 whenever
        // the marker is inactive.
        float elevation = (active ? cursor ? 4.0f : 3.0f : 1.0f) * density;
        this.grip.setShape(gripRadius, elevation, color);

        if (layoutChanged) requestLayout();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();
        // Offsets that centre the inner box from onMeasure within the view's actual size.
        int centeredLeft = MathKt.roundToInt((width - this.innerWidth) / 2.0f);
        int centeredTop = MathKt.roundToInt((height - this.innerHeight) / 2.0f);

        boolean cursor = this.cursor;
        onLayout$place(centeredLeft, this, centeredTop, this.line, cursor);
        onLayout$place(centeredLeft, this, centeredTop, this.grip, cursor);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rawW = View.MeasureSpec.getSize(widthMeasureSpec);
        int rawH = View.MeasureSpec.getSize(heightMeasureSpec);
        // The inner box is 10 dp wide for a cursor and 8 dp otherwise, never wider than offered,
        // and 97% of the offered height. For example, at density 2 in a 100 px tall slot, a
        // non-cursor gets a 16x97 px box.
        this.innerWidth = Math.min(rawW, MathKt.roundToInt((this.cursor ? 10.0f : 8.0f) * this.density));
        this.innerHeight = RangesKt.coerceIn(MathKt.roundToInt(rawH * 0.97f), 0, rawH);

        // The line is 1.4 dp wide when active and 1 dp otherwise, capped to the inner width. The <
        // 0 guards keep the specs non-negative.
        int lineW = Math.min(this.innerWidth, MathKt.roundToInt((this.active ? 1.4f : 1.0f) * this.density));
        this.line.measure(
         android.view.View.MeasureSpec.makeMeasureSpec(lineW < 0 ? 0 : lineW, android.view.View.MeasureSpec.EXACTLY),
         android.view.View.MeasureSpec.makeMeasureSpec(this.innerHeight < 0 ? 0 : this.innerHeight, android.view.View.MeasureSpec.EXACTLY)
        );

        // The grip is 6x6 dp for a cursor and 8x28 dp otherwise, each side capped to the inner
        // box; at density 2 a normal grip measures 16x56 px.
        int gripW = Math.min(this.innerWidth, MathKt.roundToInt((this.cursor ? 6.0f : 8.0f) * this.density));
        int gripH = Math.min(this.innerHeight, MathKt.roundToInt((this.cursor ? 6.0f : 28.0f) * this.density));
        this.grip.measure(
         android.view.View.MeasureSpec.makeMeasureSpec(gripW < 0 ? 0 : gripW, android.view.View.MeasureSpec.EXACTLY),
         android.view.View.MeasureSpec.makeMeasureSpec(gripH < 0 ? 0 : gripH, android.view.View.MeasureSpec.EXACTLY)
        );

        // The view always takes the full offered size whatever the spec mode; only the inner box
        // is reduced.
        setMeasuredDimension(rawW, rawH);
    }

    /**
     * Centres a child horizontally in the inner box. A cursor's children sit on the box's bottom
     * edge, while others are centred vertically. For example, with innerHeight 97 and a 12 px
     * cursor grip, the grip's top is topY + 85.
     */
    public static final void onLayout$place(int startX, WaveformMarkerView view, int topY, View shape, boolean isCursor) {
        int left = startX + MathKt.roundToInt((view.innerWidth - shape.getMeasuredWidth()) / 2.0f);
        int top = topY + (isCursor ? view.innerHeight - shape.getMeasuredHeight() : MathKt.roundToInt((view.innerHeight - shape.getMeasuredHeight()) / 2.0f));
        FileProvider$$ExternalSyntheticOutline0.m(top, left, top, left + shape.getMeasuredWidth(), shape);
    }

    /*
    * A single rounded-rectangle view, used for both the marker's line and its grip, that fills its
    * whole bounds with one paint. setShape records the requested corner radius, elevation and target
    * colour, and a ViewColorTransition created on the first change carries the colour. radius()
    * re-clamps the requested radius against the current size on every draw.
     */
    public static final class MarkerShape extends View {
        /**
         * Paint flags 7 combine anti-aliasing, bitmap filtering and dithering.
         */
        public final Paint paint = new Paint(7);
        public int targetColor;
        public float requestedRadius;
        public ViewColorTransition colorMotion;

        public MarkerShape(Context context) {
            super(context);
            // Seeded from the paint's default colour, so the first setShape with any other colour
            // counts as a change.
            this.targetColor = this.paint.getColor();
            setImportantForAccessibility(2);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius());
                }
            });
            if (Build.VERSION.SDK_INT >= 29) {
                ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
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
             transition = new ViewColorTransition(this, new int[]{color}, (Function0) new SheetRootLambda0(this, (byte) 27), null);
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
}
