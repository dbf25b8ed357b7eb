/*
 * A Material switch drawn on the canvas: a 52x32dp track, a thumb that grows from 16dp to 24dp and
 * springs across when checked flips, and track, thumb and border colours from the switch palette
 * that animate through a ViewColorTransition on retargetColors. The owner sets checked, enabled
 * and the palette, then calls retargetColors; a flip of checked needs requestLayout to move the
 * thumb. The surface preset's foreground grain is laid over the track.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.View;

import app.garravan.reverb.nativeui.SwitchFloatMotion;

import kotlin.Unit;
import kotlin.math.MathKt;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.animation.view.ViewColorTransitionKt;
import garravan.ui.graphics.ColorKt;
import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.ViewGrain;

public final class NativeMaterialSwitchView extends View implements Choreographer.FrameCallback {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.STROKE);
    }};
    public final Choreographer choreographer = Choreographer.getInstance();

    public boolean checked;
    public SwitchFloatMotion sizeMotion;
    public SwitchFloatMotion offsetMotion;
    public boolean framePosted;

    public NativeMaterialSwitchPalette boundPalette;
    public MaterialSwitchColors colors;
    /** Slots: 0 track, 1 thumb, 2 border. Each frame runs SheetRootLambda0 case 15. */
    public final ViewColorTransition colorMotion;
    /** Thumb colour as drawn; black or white while a low-contrast colour change is running. */
    public int thumbInk;
    public ViewGrain grain;
    public int trackWidth;
    public int trackHeight;
    public float borderWidth;

    public NativeMaterialSwitchView(Context context, NativeMaterialSwitchPalette palette,
            boolean checked, boolean enabled) {
        super(context);
        boundPalette = palette;
        colors = switchColors(palette);
        this.checked = checked;
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setEnabled(enabled);
        colorMotion = new ViewColorTransition(this, targetColors(), () -> {
            new SheetRootLambda0(this, (byte) 15).invoke();
            return Unit.INSTANCE;
        }, null);
        thumbInk = colorMotion.color(1);
    }

    private static MaterialSwitchColors switchColors(NativeMaterialSwitchPalette palette) {
        int surface = palette.surface;
        long surfaceColor = ColorKt.Color(surface);
        int onSurface = palette.onSurface;
        // Shared by two of the disabled slots.
        int faintOnSurface = NativeChoicesKt.from$composite(surfaceColor, onSurface, 0.12F);
        return new MaterialSwitchColors(palette.onPrimary, palette.primary, palette.outline,
                palette.surfaceContainerHighest, palette.outline,
                NativeChoicesKt.from$composite(surfaceColor, surface, 1.0F), faintOnSurface,
                NativeChoicesKt.from$composite(surfaceColor, onSurface, 0.38F),
                NativeChoicesKt.from$composite(surfaceColor, palette.surfaceContainerHighest, 0.12F),
                faintOnSurface);
    }

    private int[] targetColors() {
        boolean enabled = isEnabled();
        // A checked switch has no visible border.
        int border = checked ? 0 : enabled ? colors.uncheckedBorder : colors.disabledUncheckedBorder;
        return new int[]{colors.track(enabled, checked), colors.thumb(enabled, checked), border};
    }

    /** Animates track, thumb and border toward the colours of the current state and palette. */
    public void retargetColors() {
        colorMotion.retarget(targetColors());
    }

    public void setPalette(NativeMaterialSwitchPalette nextPalette) {
        if (boundPalette.equals(nextPalette)) return;
        colors = switchColors(nextPalette);
        boundPalette = nextPalette;
    }

    public void bindSurfacePreset(NativeSurfacePreset preset) {
        grain = Matrix.bindGrainLayer$app(this, grain, preset != null ? preset.getForegroundGrain() : 0f);
    }

    public void updateThumbProgressInk() {
        thumbInk = ViewColorTransitionKt.transitionForegroundInk(colorMotion, colorMotion.color(0),
                colorMotion.color(1));
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        trackWidth = MathKt.roundToInt(52f * metrics.density);
        trackHeight = MathKt.roundToInt(32f * metrics.density);
        // 2dp border, capped at half the shorter track side.
        borderWidth = Math.min((float) Math.ceil(2f * metrics.density),
                (float) Math.ceil(Math.min(trackWidth, trackHeight) / 2f));
        setMeasuredDimension(resolveSize(trackWidth, widthMeasureSpec),
                resolveSize(trackHeight, heightMeasureSpec));
        float targetSize = (checked ? 24f : 16f) * metrics.density;
        // The unchecked thumb is centred vertically in the 32dp track.
        float targetOffset = checked ? 24f * metrics.density
                : ((32f - targetSize / metrics.density) / 2f) * metrics.density;
        // The first measure snaps both motions, so a new switch shows its final state.
        if (sizeMotion == null || offsetMotion == null) {
            sizeMotion = new SwitchFloatMotion(targetSize);
            offsetMotion = new SwitchFloatMotion(targetOffset);
            return;
        }
        float scale = Matrix.readCachedAnimatorDurationScale(getContext());
        sizeMotion.retarget(targetSize, scale, false);
        offsetMotion.retarget(targetOffset, scale, false);
        postFrameIfNeeded();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sizeMotion == null || offsetMotion == null) return;
        float left = MathKt.roundToInt(((float) getWidth() - trackWidth) / 2f);
        float top = MathKt.roundToInt(((float) getHeight() - trackHeight) / 2f);
        float radius = Math.min((float) trackWidth, (float) trackHeight) / 2f;
        trackPaint.setColor(colorMotion.color(0));
        thumbPaint.setColor(thumbInk);
        borderPaint.setColor(colorMotion.color(2));
        borderPaint.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(left, top, left + trackWidth, top + trackHeight, radius, radius,
                trackPaint);
        if (grain != null) grain.draw(canvas, left, top, trackWidth, trackHeight, radius, trackPaint.getAlpha());
        int size = (int) sizeMotion.value;
        int offset = (int) offsetMotion.value;
        // Mirrored for right-to-left layouts.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) offset = trackWidth - size - offset;
        float thumbLeft = left + offset;
        float thumbTop = top + MathKt.roundToInt((trackHeight - size) / 2f);
        canvas.drawRoundRect(thumbLeft, thumbTop, thumbLeft + size, thumbTop + size, size / 2f,
                size / 2f, thumbPaint);
        // Inset by half the stroke so the border stays inside the track.
        float inset = borderWidth / 2f;
        float borderRadius = Math.max(0f, radius - inset);
        canvas.drawRoundRect(left + inset, top + inset, left + trackWidth - inset,
                top + trackHeight - inset, borderRadius, borderRadius, borderPaint);
    }

    @Override public void doFrame(long frameTimeNanos) {
        framePosted = false;
        if (!isAttachedToWindow()) return;
        float scale = Matrix.readCachedAnimatorDurationScale(getContext());
        sizeMotion.frame(scale, frameTimeNanos);
        offsetMotion.frame(scale, frameTimeNanos);
        invalidate();
        postFrameIfNeeded();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        postFrameIfNeeded();
    }

    @Override public void onDetachedFromWindow() {
        // A detached view is not kept alive by the choreographer, and a later attach does not
        // resume a stale animation.
        choreographer.removeFrameCallback(this);
        framePosted = false;
        if (sizeMotion != null) sizeMotion.stop();
        if (offsetMotion != null) offsetMotion.stop();
        super.onDetachedFromWindow();
    }

    public void postFrameIfNeeded() {
        // One callback at a time, only while attached and a motion is still running.
        if (isAttachedToWindow() && !framePosted && sizeMotion != null
                && (sizeMotion.isRunning || offsetMotion.isRunning)) {
            framePosted = true;
            choreographer.postFrameCallback(this);
        }
    }
}
