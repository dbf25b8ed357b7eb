/*
 * A Material switch drawn on the canvas: a 52x32dp track, a thumb that grows from 16dp to 24dp and
 * springs across when checked flips, and track, thumb and border colours from the switch palette
 * that animate through a ViewColorTransition on retargetColors. The owner sets checked, enabled
 * and the palette, then calls retargetColors; a flip of checked needs requestLayout to move the
 * thumb. The surface preset's foreground grain is laid over the track. Size, motion and drawing
 * come from ReverbMaterialSwitchView; only the colour source differs.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;

import app.garravan.reverb.nativeui.ReverbMaterialSwitchView;

import kotlin.Unit;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.animation.view.ViewColorTransitionKt;
import garravan.ui.graphics.ColorKt;
import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.ViewGrain;

public final class NativeMaterialSwitchView extends ReverbMaterialSwitchView {
    public NativeMaterialSwitchPalette boundPalette;
    public MaterialSwitchColors colors;
    /** Slots: 0 track, 1 thumb, 2 border. Each frame runs SheetRootLambda0 case 15. */
    public final ViewColorTransition colorMotion;
    /** Thumb colour as drawn; black or white while a low-contrast colour change is running. */
    public int thumbInk;
    public ViewGrain grain;

    public NativeMaterialSwitchView(Context context, NativeMaterialSwitchPalette palette,
            boolean checked, boolean enabled) {
        super(context, checked, enabled);
        boundPalette = palette;
        colors = switchColors(palette);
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

    @Override protected void applyColors() {
        trackPaint.setColor(colorMotion.color(0));
        thumbPaint.setColor(thumbInk);
        borderPaint.setColor(colorMotion.color(2));
    }

    @Override protected void drawOverTrack(Canvas canvas, float left, float top, float radius) {
        if (grain != null) grain.draw(canvas, left, top, trackWidth, trackHeight, radius, trackPaint.getAlpha());
    }
}
