/*
 * Draws a switch as a rounded track, a round thumb and an outline border, all painted in onDraw
 * with colours chosen for the checked and enabled state. The thumb's size and horizontal offset
 * are held in two SwitchFloatMotion values. onMeasure computes their targets from the checked and
 * pressed flags, and doFrame advances them once per choreographer frame while either is running.
 * framePosted is the shared guard that keeps this view queued at most once, and attach and detach
 * start and stop that loop. A palette change rebuilds the colour set, while a pressed-state change
 * requests layout so that onMeasure recomputes the targets.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.View;

import garravan.ui.components.NativeChoicesKt;

import kotlin.math.MathKt;

import garravan.ui.graphics.ColorKt;

/** A Material-style switch drawn directly on the canvas and animated through the choreographer. */
public class ReverbMaterialSwitchView extends View
        implements Choreographer.FrameCallback {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * The border is stroked rather than filled, so it only outlines the track; the instance
     * initializer sets that style once at construction.
     */
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG) {{
        setStyle(Style.STROKE);
    }};
    /**
     * Choreographer.getInstance binds to the calling thread, so the view must be built on a thread
     * with a Looper, normally the UI thread.
     */
    public final Choreographer choreographer = Choreographer.getInstance();

    public boolean checked;
    public boolean visuallyPressed;
    /**
     * Both motions stay null until the first onMeasure; until then onDraw draws nothing and
     * doFrame skips them.
     */
    public SwitchFloatMotion sizeMotion;
    public SwitchFloatMotion offsetMotion;
    /**
     * True while this view is queued as a frame callback; cleared at the start of doFrame and on
     * detach, so postFrameIfNeeded never queues it twice.
     */
    public boolean framePosted;

    /**
     * Compared by reference in setPalette, so passing the same palette instance again skips
     * rebuilding colors.
     */
    public NativeColorScheme boundPalette;
    public MaterialSwitchColors colors;
    public int trackWidth;
    public int trackHeight;
    public float borderWidth;

    public ReverbMaterialSwitchView(Context context, NativeColorScheme palette, boolean checked,
            boolean enabled) {
        this(context, checked, enabled);
        boundPalette = palette;
        // colors is set only here and in setPalette; a subclass using the protected constructor
        // must override applyColors, because the base version reads colors.
        colors = switchColors(palette);
        if (Build.VERSION.SDK_INT >= 29) ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
    }

    /** For a subclass that keeps its own palette and sets the paint colours in applyColors. */
    protected ReverbMaterialSwitchView(Context context, boolean checked, boolean enabled) {
        super(context);
        this.checked = checked;
        // Zero minimums let resolveSize in onMeasure start from the track size alone, and the
        // remaining calls keep the view out of focus, clicks and accessibility services.
        setMinimumWidth(0);
        setMinimumHeight(0);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setEnabled(enabled);
    }

    private static MaterialSwitchColors switchColors(NativeColorScheme palette) {
        int surface = palette.surface;
        long surfaceColor = ColorKt.Color(surface);
        int onSurface = palette.onSurface;
        // Shared by two of the disabled slots.
        int faintOnSurface = NativeChoicesKt.from$composite(surfaceColor, onSurface, 0.12F);
        // The composites blend the surface colour with onSurface or surfaceContainerHighest at
        // fractions 0.12 and 0.38, or with surface itself at 1.0.
        return new MaterialSwitchColors(palette.onPrimary, palette.primary, palette.outline,
                palette.surfaceContainerHighest, palette.outline,
                NativeChoicesKt.from$composite(surfaceColor, surface, 1.0F), faintOnSurface,
                NativeChoicesKt.from$composite(surfaceColor, onSurface, 0.38F),
                NativeChoicesKt.from$composite(surfaceColor, palette.surfaceContainerHighest, 0.12F),
                faintOnSurface);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // At density 2.0 the track is 104 by 64 px and borderWidth is min(ceil(4), ceil(32)) = 4
        // px; the second bound keeps the stroke at most half the shorter side.
        trackWidth = MathKt.roundToInt(52f * metrics.density);
        trackHeight = MathKt.roundToInt(32f * metrics.density);
        borderWidth = Math.min((float)Math.ceil(2f * metrics.density),
                (float)Math.ceil(Math.min(trackWidth, trackHeight) / 2f));
        // resolveSize requests the track size but follows exact or at-most specs, so the view can
        // end up larger or smaller than the track; onDraw centres the track in whatever size
        // results.
        setMeasuredDimension(resolveSize(trackWidth, widthMeasureSpec),
                resolveSize(trackHeight, heightMeasureSpec));
        // Pressed takes precedence over checked: the thumb is 28 dp when pressed, 24 dp when
        // checked and 16 dp when unchecked.
        float targetSize = (visuallyPressed ? 28f : (checked ? 24f : 16f)) * metrics.density;
        // Centres the thumb within the 32 dp height: at density 2 an unchecked 16 dp thumb gives
        // ((32 - 16) / 2) * 2 = 16 px, and a pressed 28 dp thumb gives 4 px.
        float uncheckedOffset =
                ((32f - targetSize / metrics.density) / 2f) * metrics.density;
        float checkedOffset = 24f * metrics.density;
        // Pressed and checked moves the thumb 2 dp left of the 24 dp checked offset, so the 28 dp
        // thumb ends 2 dp inside the 52 dp track (at density 2: 48 - 4 = 44 px).
        float targetOffset = visuallyPressed && checked
                ? checkedOffset - 2f * metrics.density
                : (visuallyPressed ? uncheckedOffset : (checked ? checkedOffset : uncheckedOffset));
        // The first measure seeds both motions at their targets and returns, so the initial state
        // appears without animating.
        if (sizeMotion == null || offsetMotion == null) {
            sizeMotion = new SwitchFloatMotion(targetSize);
            offsetMotion = new SwitchFloatMotion(targetOffset);
            return;
        }
        // Later measures retarget both motions with the animator duration scale, bounce only while
        // pressed, and queue a frame if either motion is now running.
        float scale = ReverbAnimatorDurationScaleKt.reverbAnimatorDurationScale(getContext());
        boolean shouldBounce = visuallyPressed;
        sizeMotion.retarget(targetSize, scale, shouldBounce);
        offsetMotion.retarget(targetOffset, scale, shouldBounce);
        postFrameIfNeeded();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sizeMotion == null || offsetMotion == null) return;
        // Centres the track in the measured view: a 120 px wide view with a 104 px track gives
        // left = 8.
        float left = MathKt.roundToInt(((float)getWidth() - trackWidth) / 2f);
        float top = MathKt.roundToInt(((float)getHeight() - trackHeight) / 2f);
        float radius = Math.min((float)trackWidth, (float)trackHeight) / 2f;
        // Colours are chosen on every draw, so an enabled or checked change shows on the next
        // invalidate.
        applyColors();
        borderPaint.setStrokeWidth(borderWidth);

        canvas.drawRoundRect(left, top, left + trackWidth, top + trackHeight, radius, radius,
                trackPaint);
        drawOverTrack(canvas, left, top, radius);
        // The animated values are truncated to whole pixels before drawing.
        int size = (int)sizeMotion.value;
        int offset = (int)offsetMotion.value;
        // Mirrors the thumb for right-to-left layout: with a 104 px track, size 32 and offset 16,
        // the offset becomes 104 - 32 - 16 = 56, the same 16 px gap measured from the right edge.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) offset = trackWidth - size - offset;
        // Centres the thumb vertically: a 64 px track and a 32 px thumb give an inset of 16.
        float thumbInset = MathKt.roundToInt((trackHeight - size) / 2f);
        float thumbLeft = left + offset;
        float thumbTop = top + thumbInset;
        float diameter = size;
        float thumbRadius = diameter / 2f;
        canvas.drawRoundRect(thumbLeft, thumbTop, thumbLeft + diameter, thumbTop + diameter,
                thumbRadius, thumbRadius, thumbPaint);
        // Insetting by half the stroke keeps the whole border inside the track; with borderWidth 4
        // and radius 32, the border rectangle is inset 2 px and its radius is 30.
        float borderOffset = borderWidth / 2f;
        float borderRadius = Math.max(0f, radius - borderOffset);
        canvas.drawRoundRect(left + borderOffset, top + borderOffset,
                left + trackWidth - borderOffset, top + trackHeight - borderOffset, borderRadius,
                borderRadius, borderPaint);
    }

    /** Sets the track, thumb and border paint colours for the current state. */
    protected void applyColors() {
        boolean enabled = isEnabled();
        trackPaint.setColor(enabled && checked ? colors.checkedTrack
                : enabled ? colors.uncheckedTrack
                : checked ? colors.disabledCheckedTrack : colors.disabledUncheckedTrack);
        thumbPaint.setColor(enabled && checked ? colors.checkedThumb
                : enabled ? colors.uncheckedThumb
                : checked ? colors.disabledCheckedThumb : colors.disabledUncheckedThumb);
        // A checked switch has no visible border.
        borderPaint.setColor(checked ? 0
                : enabled ? colors.uncheckedBorder : colors.disabledUncheckedBorder);
    }

    /** Draws over the track and under the thumb; nothing here. */
    protected void drawOverTrack(Canvas canvas, float left, float top, float radius) {}

    @Override public void setEnabled(boolean enabled) {
        // Compared before calling super, so the view is invalidated only on a real change.
        boolean changed = isEnabled() != enabled;
        super.setEnabled(enabled);
        if (changed) invalidate();
    }

    public void setPalette(NativeColorScheme nextPalette) {
        if (boundPalette == nextPalette) return;
        colors = switchColors(nextPalette);
        boundPalette = nextPalette;
        invalidate();
    }

    public void setVisualPressed(boolean pressed) {
        if (visuallyPressed == pressed) return;
        visuallyPressed = pressed;
        // Layout is requested so that onMeasure recomputes the thumb targets and starts the
        // motion; invalidating alone would only redraw the old values.
        requestLayout();
        invalidate();
    }

    @Override public void doFrame(long frameTimeNanos) {
        // Cleared first so that the postFrameIfNeeded call at the end can requeue this view; a
        // detached view returns here and the loop stops.
        framePosted = false;
        if (!isAttachedToWindow()) return;
        float scale = ReverbAnimatorDurationScaleKt.reverbAnimatorDurationScale(getContext());
        if (sizeMotion != null) sizeMotion.frame(scale, frameTimeNanos);
        if (offsetMotion != null) offsetMotion.frame(scale, frameTimeNanos);
        invalidate();
        postFrameIfNeeded();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        postFrameIfNeeded();
    }

    @Override public void onDetachedFromWindow() {
        // Removing the callback and clearing the flag lets a later attach queue frames again; both
        // motions are also stopped.
        choreographer.removeFrameCallback(this);
        framePosted = false;
        if (sizeMotion != null) sizeMotion.stop();
        if (offsetMotion != null) offsetMotion.stop();
        super.onDetachedFromWindow();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Density may have changed, so the pixel sizes and thumb targets are recomputed in
        // onMeasure.
        requestLayout();
        invalidate();
    }

    @Override public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // onDraw mirrors the thumb according to layout direction, so a direction change needs a
        // redraw.
        invalidate();
    }

    private boolean motionRunning() {
        if (sizeMotion != null && sizeMotion.isRunning) return true;
        return offsetMotion != null && offsetMotion.isRunning;
    }

    public void postFrameIfNeeded() {
        // A frame is queued only when the view is attached, not already queued and at least one
        // motion is running.
        if (isAttachedToWindow() && !framePosted && motionRunning()) {
            framePosted = true;
            choreographer.postFrameCallback(this);
        }
    }
}
