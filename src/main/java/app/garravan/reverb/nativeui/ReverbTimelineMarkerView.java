/*
 * Draws a timeline marker as a vertical line plus a grip, two child views that each paint a
 * rounded rectangle in one colour. bind sets colour, corner radius and elevation on both children
 * and requests a new layout only when a size-affecting input changes. onMeasure derives their
 * pixel sizes from density and the active and cursor flags, and onLayout centres them in a box 97%
 * of the view's height. In cursor mode the children sit at the bottom of that box instead of its
 * middle.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import garravan.ui.unit.DensityWithConverter;

public final class ReverbTimelineMarkerView extends ViewGroup {
    public ReverbViewEnvironment environment;
    public boolean active;
    public boolean cursor;
    public int innerWidth;
    public int innerHeight;
    public final ReverbTimelineMarkerView.MarkerShape line;
    public final ReverbTimelineMarkerView.MarkerShape grip;

    public ReverbTimelineMarkerView(Context context, ReverbViewEnvironment environment) {
        super(context);
        this.environment = environment;
        this.line = new ReverbTimelineMarkerView.MarkerShape(context);
        this.grip = new ReverbTimelineMarkerView.MarkerShape(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(false);
        setClipToPadding(false);
        addView(this.line);
        addView(this.grip);
        if (Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
        }
    }

    public void bind(ReverbViewEnvironment environment, boolean active, boolean cursor, float alpha) {
        // Compared against the previous environment before it is replaced, since active, cursor
        // and density feed the sizes in onMeasure; colour, radius and elevation changes only
        // redraw through setShape.
        boolean layoutChanged = this.active != active || this.cursor != cursor
                || this.environment.getTextDensity().density != environment.getTextDensity().density;
        this.environment = environment;
        this.active = active;
        this.cursor = cursor;
        setAlpha(RangesKt.coerceIn(alpha, 0f, 1f));
        DensityWithConverter density = environment.getTextDensity();
        int color = active ? environment.getPalette().tertiary : environment.getPalette().onSurface;
        float d = density.density;
        // The 99dp radius is cut by radius() to half the line's width, at most 1.4dp, giving fully
        // rounded ends.
        line.setShape(99f * d, 0f, color);
        float gripRadius = cursor ? Float.POSITIVE_INFINITY : 7f * d;
        // Elevation is 4dp for an active cursor, 3dp when active otherwise, and 1dp when inactive.
        float gripElevation = (active ? cursor ? 4f : 3f : 1f) * d;
        grip.setShape(gripRadius, gripElevation, color);
        if (layoutChanged) requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        DensityWithConverter density = environment.getTextDensity();
        // Example: density 2 in cursor mode gives 20px, capped by the available width; for a 200px
        // height, innerHeight is 194.
        innerWidth = Math.min(width, MathKt.roundToInt((cursor ? 10f : 8f) * density.density));
        innerHeight = RangesKt.coerceIn(MathKt.roundToInt(height * 0.97f), 0, height);

        measureAxis(line, Math.min(innerWidth, MathKt.roundToInt((active ? 1.4f : 1f) * density.density)), innerHeight);
        // The grip is a 6 by 6 dp dot in cursor mode and an 8 by 28 dp bar otherwise, each capped
        // by the inner box.
        measureAxis(grip, Math.min(innerWidth, MathKt.roundToInt((cursor ? 6f : 8f) * density.density)),
                Math.min(innerHeight, MathKt.roundToInt((cursor ? 6f : 28f) * density.density)));
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentLeft = MathKt.roundToInt((getWidth() - innerWidth) / 2f);
        int contentTop = MathKt.roundToInt((getHeight() - innerHeight) / 2f);
        // The cursor flag is passed as bottom, so in cursor mode both children align with the
        // bottom of the inner box.
        placeChild(line, contentLeft, contentTop, cursor);
        placeChild(grip, contentLeft, contentTop, cursor);
    }

    // Centres the child horizontally; vertically it sits at the bottom or in the middle.
    private void placeChild(View child, int contentLeft, int contentTop, boolean bottom) {
        int childLeft = contentLeft + MathKt.roundToInt((innerWidth - child.getMeasuredWidth()) / 2f);
        int childTop = contentTop + (bottom ? innerHeight - child.getMeasuredHeight()
                : MathKt.roundToInt((innerHeight - child.getMeasuredHeight()) / 2f));
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
    }

    private static void measureAxis(View view, int width, int height) {
        // Sizes are clamped at zero before the exact specs are built.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    public static final class MarkerShape extends View {
        public float requestedRadius;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        public MarkerShape(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Uses the same clamped radius as onDraw, so the elevation shadow follows the
                    // painted shape.
                    outline.setRoundRect(0, 0, getWidth(), getHeight(), radius());
                }
            });
            if (Build.VERSION.SDK_INT >= 29) {
                setForceDarkAllowed(false);
            }
        }

        public void setShape(float radius, float elevation, int color) {
            // Both checks read the current values before they are overwritten. The outline is
            // rebuilt only when radius or elevation changed, while a colour change alone just
            // redraws.
            boolean geometryChanged = requestedRadius != radius || getElevation() != elevation;
            boolean colorChanged = paint.getColor() != color;
            if (!geometryChanged && !colorChanged) return;
            paint.setColor(color);
            requestedRadius = radius;
            setElevation(elevation);
            if (geometryChanged) invalidateOutline();
            invalidate();
        }

        @Override
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The outline depends on the view size, so it is rebuilt on every resize.
            invalidateOutline();
        }

        @Override
        public void onDraw(Canvas canvas) {
            float shapeRadius = radius();
            canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(), shapeRadius, shapeRadius, paint);
        }

        public float radius() {
            // Example: an infinite requested radius on a 6 by 6 px view gives 3, which draws a
            // circle.
            return Math.min(requestedRadius, Math.min(getWidth(), getHeight()) / 2f);
        }
    }
}
