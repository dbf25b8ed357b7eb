/*
 * Full-size overlay that reveals the library content by sliding a column up over a dimmed scrim as
 * progress moves from 0 to 1. The column holds a grain-textured background panel and the supplied
 * content; the scrim and panel begin at contentTop, while the content begins at statusTop. bind
 * drives everything. On an environment change it retargets the lazy palette motion to the new
 * background and scrim colours. It then recomputes the tops and applies progress as alpha and
 * translation. The palette motion callback pushes each animated colour into the noise and scrim
 * drawables and keeps an attached scroll indicator's underlay and ink in step with the backdrop.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.nativeui.ReverbLibraryScreenContent;

import kotlin.Lazy;
import kotlin.LazyKt;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.components.NativeChoicesKt;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.NoiseDrawable;
import garravan.ui.graphics.NoiseTileCacheLambda;
import garravan.ui.reverb.onboarding.OnboardingPageColumn;
import garravan.ui.scroll.NativeScrollIndicator;
import garravan.ui.scroll.NativeSourceRecyclerView;

public final class ReverbLibraryRevealLayer extends ViewGroup {
    public final View scrim;
    public final OnboardingPageColumn translated;
    public final ReverbLibraryScreenContent content;
    public final View backgroundPanel;
    public final NoiseDrawable noise;
    public final ColorDrawable scrimPaint;
    /**
     * Created on first access through getPaletteMotion, so the colour transition does not exist
     * until bind or the callback asks for it.
     */
    public final Lazy paletteMotion$delegate;
    public ReverbEnvironment environment;
    public int statusTop;
    /**
     * Top edge of the scrim and background panel: statusTop plus the compact toolbar height,
     * recomputed in bind.
     */
    public int contentTop;
    /**
     * 0 leaves the column pushed down by the full layer height with a transparent scrim; 1 puts it
     * in place with a fully opaque scrim.
     */
    public float progress;
    /**
     * Optional; while null, colour changes never touch a scroll indicator.
     */
    public NativeSourceRecyclerView scrollIndicatorViewport;

    public ReverbLibraryRevealLayer(
            final Context context,
            final ReverbEnvironment environment,
            final ReverbLibraryScreenContent content) {
        super(context);
        this.environment = environment;
        this.content = content;
        scrim = new View(context);
        translated = new OnboardingPageColumn(context);
        // The column is translated partly outside the layer, so clipping is turned off on it and
        // on the layer so children can draw past their bounds.
        translated.setClipChildren(false);
        translated.setClipToPadding(false);
        backgroundPanel = new View(context);
        final NativeColorScheme palette = environment.theme.palette;
        noise = new NoiseDrawable(palette.background, 0, palette.getBackgroundGrain());
        // The scrim colour is the palette's scrim at 32% alpha, the same value bind later passes
        // to retarget.
        scrimPaint = new ColorDrawable(NativeChoicesKt.srgbColorWithAlpha(0.32f, palette.scrim));
        paletteMotion$delegate = LazyKt.lazy(new NoiseTileCacheLambda(this, environment, (byte) 8));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(false);
        setClipToPadding(false);
        scrim.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        translated.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        backgroundPanel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        backgroundPanel.setBackground(noise);
        scrim.setBackground(scrimPaint);
        // Added before the column, so the scrim is drawn beneath the sliding content.
        addView(scrim);
        addView(translated);
        translated.addView(backgroundPanel);
        translated.addView(content);
    }

    private ViewColorTransition getPaletteMotion() {
        return (ViewColorTransition) paletteMotion$delegate.getValue();
    }

    /**
     * Reads index 0 as the backdrop colour and index 1 as the scrim colour, matching the order of
     * the array that bind passes to retarget.
     */
    public static void paletteMotion_delegate$lambda$0$0(final ReverbLibraryRevealLayer layer) {
        final int color = layer.getPaletteMotion().color(0);
        final NoiseDrawable noise = layer.noise;
        noise.setBackgroundColor(color);
        layer.scrimPaint.setColor(layer.getPaletteMotion().color(1));
        final NativeSourceRecyclerView viewport = layer.scrollIndicatorViewport;
        if (viewport != null) {
            // No underlay while the backdrop shows the plain theme background.
            final long underlay = color == layer.environment.theme.palette.background
                    ? 0L
                    : noise.getPaintedTextSurface();
            // The ink is recomputed only when the underlay actually changes, and the viewport is
            // redrawn only when the resulting ink differs, which keeps repeated animation ticks
            // cheap.
            final NativeScrollIndicator indicator = viewport.getScrollIndicator$app();
            if (indicator != null && indicator.transitionUnderlay != underlay) {
                indicator.transitionUnderlay = underlay;
                final int ink = Matrix.textSurfaceForeground(indicator.preferredColor, underlay);
                if (indicator.ink != ink) {
                    indicator.ink = ink;
                    viewport.invalidate();
                }
            }
        }
    }

    public void bind(
            final ReverbEnvironment environment,
            final int statusTop,
            final float progress,
            final boolean presented) {
        final ReverbTheme theme = environment.theme;
        final NativeUiAppearance appearance = theme.appearance;
        // Compared by reference; the grain and colour targets are reset only when a different
        // environment object arrives.
        if (this.environment != environment) {
            this.environment = environment;
            final NativeColorScheme palette = theme.palette;
            noise.setGrainSeed(0);
            noise.setNoiseIntensity(palette.getBackgroundGrain());
            // Index 0 targets the plain background and index 1 the translucent scrim; the motion
            // callback relies on this order.
            getPaletteMotion().retarget(new int[] {
                    palette.background,
                    NativeChoicesKt.srgbColorWithAlpha(0.32f, palette.scrim)});
            // Repeats the callback's underlay update right after retargeting, so the indicator
            // matches color(0) at once; this.environment is already the new environment here.
            final int color = getPaletteMotion().color(0);
            final NativeSourceRecyclerView viewport = scrollIndicatorViewport;
            if (viewport != null) {
                final long underlay = color == this.environment.theme.palette.background
                        ? 0L
                        : noise.getPaintedTextSurface();
                final NativeScrollIndicator indicator = viewport.getScrollIndicator$app();
                if (indicator != null && indicator.transitionUnderlay != underlay) {
                    indicator.transitionUnderlay = underlay;
                    final int ink = Matrix.textSurfaceForeground(indicator.preferredColor, underlay);
                    if (indicator.ink != ink) {
                        indicator.ink = ink;
                        viewport.invalidate();
                    }
                }
            }
        }
        // With statusTop 66 and a compact toolbar height of 154 px, contentTop becomes 220.
        final int nextContentTop = statusTop
                + appearance.getToolbars().compactHeightPx(theme.density.density);
        // A new layout is requested only when either top changes; progress updates below only set
        // view properties.
        if (this.statusTop != statusTop || contentTop != nextContentTop) {
            this.statusTop = statusTop;
            contentTop = nextContentTop;
            requestLayout();
        }
        this.progress = progress;
        // When progress is 0 and the layer is not presented it stays at alpha 0.01 rather than 0;
        // any positive progress, or presented, makes it fully opaque.
        setAlpha(progress > 0.0f || presented ? 1.0f : 0.01f);
        scrim.setAlpha(this.progress);
        // A height of 2000 px and progress 0.25 give a translation of 1500 px. Before the first
        // layout the height is 0, so onLayout applies it again.
        translated.setTranslationY((1.0f - this.progress) * getHeight());
    }

    public View getContent() {
        return content;
    }

    @Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, so the layer always fills what its parent
        // offers.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The scrim and background panel span from contentTop to the bottom; the height is clamped
        // at 0 when contentTop exceeds the available height.
        scrim.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - contentTop), MeasureSpec.EXACTLY));
        translated.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        backgroundPanel.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - contentTop), MeasureSpec.EXACTLY));
        // The content alone starts at statusTop, so it also covers the toolbar band above
        // contentTop.
        content.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - statusTop), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override public void onLayout(
            final boolean changed,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        scrim.layout(0, contentTop, getWidth(), contentTop + scrim.getMeasuredHeight());
        translated.layout(0, 0, getWidth(), getHeight());
        backgroundPanel.layout(
                0,
                contentTop,
                getWidth(),
                contentTop + backgroundPanel.getMeasuredHeight());
        content.layout(
                0,
                statusTop,
                getWidth(),
                statusTop + content.getMeasuredHeight());
        // Applied again after layout because the translation depends on getHeight, which may have
        // changed since the last bind.
        scrim.setAlpha(progress);
        translated.setTranslationY((1.0f - progress) * getHeight());
    }

}
