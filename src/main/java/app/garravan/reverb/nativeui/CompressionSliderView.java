/*
 * Hosts a single SliderBody and centers it within at least 48dp in each direction, so the view
 * keeps that size even when the body is smaller. Level changes from the body go through a
 * CompressionSliderLevelForwarder that reads onLevelChange on every call, so replacing or clearing
 * the field takes effect without rebuilding the body. Pointer handling is delegated: the pointer
 * view and nodes returned are the body's own.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import garravan.ui.input.phase.NativeViewPhasePointerNode;

import java.util.List;

import garravan.ui.components.NativeChoicesKt;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

public final class CompressionSliderView extends ViewGroup implements AutoCloseable {

    public Function1 onLevelChange;
    public ReverbViewEnvironment environment;

    public final SliderBody body;

    public CompressionSliderView(
            Context c,
            int currentLevel,
            boolean enabled,
            ReverbViewEnvironment e,
            Function1 onLevelChange,
            Function1 onInteractionChange) {
        super(c);
        environment = e;
        this.onLevelChange = onLevelChange;
        body = new SliderBody(
                c,
                currentLevel,
                enabled,
                environment,
                onInteractionChange,
                new CompressionSliderLevelForwarder(this));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Children aren't clipped to this view or its padding, so the body may draw beyond the
        // centered box.
        setClipChildren(false);
        setClipToPadding(false);
        addView(body);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        body.measure(NativeChoicesKt.exact(specWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Both sides are at least 48dp: at density 2 a 30px-high body still gets a 96px-high view.
        int height = Math.max(MathKt.roundToInt(48F * environment.getTextDensity().density), body.getMeasuredHeight());
        int width = Math.max(MathKt.roundToInt(48F * environment.getTextDensity().density), body.getMeasuredWidth());
        this.setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the body, rounding half-pixel offsets; e.g. height 96 and a 30px body put the
        // body at y 33.
        int x = MathKt.roundToInt((this.getWidth() - body.getMeasuredWidth()) / 2F);
        int y = MathKt.roundToInt((this.getHeight() - body.getMeasuredHeight()) / 2F);
        body.layout(x, y, x + body.getMeasuredWidth(), y + body.getMeasuredHeight());
    }

    @Override public final void close() {
        // The callback is dropped before the body closes, so any level the body reports from then
        // on stops at the forwarder.
        onLevelChange = null;
        body.close();
    }

    public final View getPointerView() {
        return body;
    }

    public final List<NativeViewPhasePointerNode> getPointerNodes() {
        return body.getNodes();
    }

}
