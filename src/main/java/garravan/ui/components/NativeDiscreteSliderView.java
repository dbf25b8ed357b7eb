/*
 * Wraps a SliderBody in a container that is at least 48 dp on each side and centers the body
 * inside it. Item changes reported by the body go through a lambda that reads the onValueChange
 * field at call time. close() clears that callback and then closes the body, so no further changes
 * are forwarded. Pointer handling is exposed through the body view and its node list rather than
 * through this container.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.List;

import kotlin.math.MathKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.reverb.ReverbSheetButtonLambda3;

/** Discrete slider view that centers its {@link SliderBody} and forwards value changes until closed. */
public final class NativeDiscreteSliderView extends ViewGroup implements AutoCloseable {
    public final SliderBody body;
    public float density;
    /**
     * Mutable and nullable, so the callback can be replaced or cleared after construction. The
     * body's lambda sees the current value each time it fires.
     */
    public ReverbSheetButtonLambda3 onValueChange;

    public NativeDiscreteSliderView(Context context, int itemCount, boolean enabled, float density,
            NativeDiscreteSliderStyle style, NativeColorScheme colors, String accessibilityLabel,
            @NonNull Function1<? super Float, Unit> onDrag,
            ReverbSheetButtonLambda3 onValueChange) {
        super(context);
        this.onValueChange = onValueChange;
        this.density = density;
        body = new SliderBody(context, itemCount, enabled, density, style, colors, accessibilityLabel,
                onDrag, item -> {
                    // Reads the field on every change rather than capturing the constructor
                    // argument, so after close() sets it to null, later changes are dropped.
                    ReverbSheetButtonLambda3 change = this.onValueChange;
                    if (change != null) change.invoke(item);
                    return Unit.INSTANCE;
                });
        // Keeps the container itself out of the accessibility tree.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Turns off clipping, so the body can draw outside this view's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        addView(body);
    }

    public final @NonNull View getPointerView() { return body; }
    public final @NonNull List<NativeViewPhasePointerNode> getPointerNodes() { return body.getNodes(); }

    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        // The body gets this view's width through NativeChoicesKt.exact and an UNSPECIFIED height,
        // so it chooses its own height.
        body.measure(NativeChoicesKt.exact(MeasureSpec.getSize(widthSpec)),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Sets a 48 dp minimum on both axes. For example, density 2.625 gives 126 px, so a body 80
        // px tall still produces a 126 px request before resolveSize applies the parent's spec.
        int minimum = MathKt.roundToInt(density * 48f);
        setMeasuredDimension(resolveSize(Math.max(minimum, body.getMeasuredWidth()), widthSpec),
                resolveSize(Math.max(minimum, body.getMeasuredHeight()), heightSpec));
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centers the body. A width of 400 with a body 300 wide gives x = 50. If the body is
        // larger than this view, the offset goes negative, and the disabled clipping keeps the
        // overhang visible.
        int x = MathKt.roundToInt((getWidth() - body.getMeasuredWidth()) / 2f);
        int y = MathKt.roundToInt((getHeight() - body.getMeasuredHeight()) / 2f);
        body.layout(x, y, x + body.getMeasuredWidth(), y + body.getMeasuredHeight());
    }

    /**
     * Drops the callback first, so nothing is forwarded while the body shuts down.
     */
    @Override public final void close() {
        onValueChange = null;
        body.close();
    }
}
