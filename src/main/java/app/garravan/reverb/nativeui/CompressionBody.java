/*
 * Lays out a settings panel body: a compression slider across the top and two small caption labels
 * under it, one at each edge. The constructor builds the three children from the
 * output-compression state and passes both callbacks into the slider. Measuring sizes the slider
 * to the inset width and gives the second label only the width the first leaves, while layout
 * mirrors the labels for right-to-left. Closing the body closes the slider, and dp scales every
 * inset by the environment's text density.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.R;

import garravan.ui.components.NativeChoicesKt;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

public final class CompressionBody extends ViewGroup implements SettingsExpansionContent {

    public ReverbViewEnvironment environment;
    public final CompressionSliderView slider;
    public final ParagraphView faster;
    public final ParagraphView smaller;
    public int labelHeight;

    public CompressionBody(
            Context c,
            SettingsOutputCompressionState state,
            ReverbViewEnvironment e,
            Function1 onInteractionChange,
            Function1 onLevelChange) {
        super(c);
        this.environment = e;
        // The slider is interactive only when the state is both enabled and interaction-enabled;
        // either flag false disables it.
        slider = new CompressionSliderView(
                c, state.level, state.enabled && state.interactionEnabled, environment,
                onLevelChange, onInteractionChange);
        String fasterText = c.getString(R.string.compression_faster);
        faster = environment.paragraph(
                c, fasterText, ReverbTextRole.BODY_SMALL, environment.getPalette().onSurfaceVariant);
        String smallerText = c.getString(R.string.compression_smaller);
        smaller = environment.paragraph(
                c, smallerText, ReverbTextRole.BODY_SMALL, environment.getPalette().onSurfaceVariant);
        // Marks only this container as not important for accessibility; its three children keep
        // their own settings.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(slider);
        addView(faster);
        addView(smaller);
    }

    @Override public final View getView() {
        return this;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int horizontal = this.dp(16);
        int y = this.dp(12);
        slider.layout(horizontal, y, this.getWidth() - this.dp(16), y + slider.getMeasuredHeight());
        // Labels sit directly below the slider's bottom edge.
        int labelTop = slider.getMeasuredHeight() + this.dp(12);
        // In right-to-left layout the labels swap sides, so the smaller-text label takes the left
        // slot and the faster-text label takes the right.
        var leading = this.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? smaller : faster;
        var trailing = this.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? faster : smaller;
        leading.layout(this.dp(16), labelTop, this.dp(16) + leading.getMeasuredWidth(), labelTop + leading.getMeasuredHeight());
        // The trailing label is right-aligned to the same 16dp inset the slider uses; at density
        // 1, width 360 and a 90px label give left 254 and right 344.
        trailing.layout(
                this.getWidth() - this.dp(16) - trailing.getMeasuredWidth(),
                labelTop,
                this.getWidth() - this.dp(16),
                labelTop + trailing.getMeasuredHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content width is the given width minus 16dp per side, floored at 0; at density 2 a 100px
        // spec gives 100 − 64 = 36.
        int width = Math.max(android.view.View.MeasureSpec.getSize(widthMeasureSpec) - (this.dp(16) * 2), 0);
        slider.measure(NativeChoicesKt.exact(width), android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        faster.measure(NativeChoicesKt.atMost(width), android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        // The second label is capped at the width the first label left, e.g. 328 available and a
        // 100px faster label leave at most 228.
        smaller.measure(
                NativeChoicesKt.atMost(Math.max(width - faster.getMeasuredWidth(), 0)),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        labelHeight = Math.max(faster.getMeasuredHeight(), smaller.getMeasuredHeight());
        // Height is 12dp above the slider, the slider itself, the taller label, and 12dp after the
        // labels; at density 1, a 48px slider and 20px labels give 24 + 48 + 20 = 92.
        int height = (this.dp(12) * 2) + slider.getMeasuredHeight() + labelHeight;
        this.setMeasuredDimension(
                resolveSize(android.view.View.MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Forwards to the slider, which drops its level callback and then closes its body.
     */
    @Override public final void close() {
        slider.close();
    }

    /**
     * Converts a dp count to pixels with the text density, rounding to the nearest int; dp(16) at
     * density 2.625 gives 42.
     */
    public final int dp(int px) {
        return MathKt.roundToInt(px * environment.getTextDensity().density);
    }

}
