/*
 * Shows one content view inside a clipping frame whose size and alpha come from a
 * LibraryExpansionMotion. Each measure pass measures the inner layer and reports its natural size
 * to the motion. It then takes the motion's current size as its own and publishes the fade alpha.
 * Finally it invokes needsFrames so the motion keeps getting frames. Layout pins the layer to the
 * bottom edge and centres it horizontally, and this view's clipping trims whatever lies outside
 * the animated size.
 */
package garravan.ui.reverb.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.math.MathKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.animation.TransitionValue;
import garravan.ui.components.NativeBoundsClipLayout;
import garravan.ui.unit.IntSize;

/** Clips a bottom-anchored, horizontally centred content layer whose size and alpha follow the expansion motion. */
public final class LibraryExpansionViewport extends NativeBoundsClipLayout {
    /**
     * Read again on every measure and alpha update, so the motion it returns can change between
     * passes.
     */
    public final Function0<LibraryExpansionMotion> currentMotion;
    /**
     * Invoked at the end of every measure pass.
     */
    public final Function0<?> needsFrames;
    public final FrameLayout layer;
    public View content;

    public LibraryExpansionViewport(
            Context owner,
            Function0<LibraryExpansionMotion> currentMotion,
            Function0<?> needsFrames) {
        super(owner);
        this.currentMotion = currentMotion;
        this.needsFrames = needsFrames;
        layer = new FrameLayout(owner);
        layer.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        layer.setClipChildren(false);
        layer.setClipToPadding(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Clipping happens on this view, not the layer, so a layer taller than the animated height
        // is cut off at the top.
        setClipChildren(true);
        setClipToPadding(true);
        addView(layer);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View layer = this.layer;
        // Centred horizontally: a 400px viewport and 300px layer give left 50.
        int childLeft = MathKt.roundToInt((getWidth() - layer.getMeasuredWidth()) / 2.0f);
        // Bottom-anchored: when the layer is taller than this view, top goes negative and the
        // excess is clipped.
        int childTop = getHeight() - layer.getMeasuredHeight();
        layer.layout(
                childLeft,
                childTop,
                layer.getMeasuredWidth() + childLeft,
                layer.getMeasuredHeight() + childTop);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View layer = this.layer;
        // The layer gets this view's own specs, so its natural size is measured against the same
        // limits.
        layer.measure(widthMeasureSpec, heightMeasureSpec);
        LibraryExpansionMotion expansionMotion =
                this.currentMotion.invoke();
        // Width in the high 32 bits, height in the low 32 bits.
        expansionMotion.measured_DNvRNx4(new IntSize(layer.getMeasuredWidth(), layer.getMeasuredHeight()));
        // The size read back is the motion's current size, which may differ from the natural size
        // just reported while a transition runs.
        long measuredSize_XvWHFSs = expansionMotion.getMeasuredSize_XvWHFSs().packedValue;
        int measuredWidth = (int) (measuredSize_XvWHFSs >> 32);
        // Negative animated sizes are clamped to zero before resolving.
        int minimumWidth = measuredWidth >= 0 ? measuredWidth : 0;
        // resolveSize keeps the animated size within the spec: 500 wanted under AT_MOST 400 gives
        // 400.
        int widthSize = View.resolveSize(minimumWidth, widthMeasureSpec);
        int measuredHeight = (int) (measuredSize_XvWHFSs & 4294967295L);
        int heightSize = View.resolveSize(measuredHeight >= 0 ? measuredHeight : 0, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        publishAlpha();
        this.needsFrames.invoke();
    }

    public final void publishAlpha() {
        LibraryExpansionMotion expansionMotion =
                this.currentMotion.invoke();
        TransitionValue transitionValue = expansionMotion.getFade();
        // A running fade supplies the alpha; with no fade the layer is fully opaque only when the
        // target phase is Visible, else fully transparent.
        float alpha =
                transitionValue != null
                        ? ((Number) transitionValue.value).floatValue()
                        : expansionMotion.getTarget() == LibraryExpansionMotion.Phase.Visible
                                ? 1.0f
                                : 0.0f;
        this.layer.setAlpha(alpha);
    }

    public final void setContent(View view) {
        // Passing the current view again does nothing and does not request layout.
        if (this.content == view) return;
        ViewGroup viewGroup = this.layer;
        viewGroup.removeAllViews();
        this.content = view;
        if (view != null) {
            // Content is added to fill the layer's width (-1) and wrap its height (-2).
            viewGroup.addView(view, new FrameLayout.LayoutParams(-1, -2));
        }
        requestLayout();
    }
}
