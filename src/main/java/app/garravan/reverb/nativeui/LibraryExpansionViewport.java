/*
 * Clipping viewport whose size and alpha come from a LibraryExpansionMotion fetched on demand.
 * Content lives in a non-clipping FrameLayout layer. Measuring reports the layer's natural size to
 * the motion, sizes this view from the motion's answer, publishes the alpha and invokes
 * needsFrames.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import garravan.ui.animation.TransitionValue;
import garravan.ui.unit.IntSize;

public final class LibraryExpansionViewport extends ViewGroup {
    public View content;
    public final Function0<LibraryExpansionMotion> currentMotion;
    public final Function0<?> needsFrames;
    public final FrameLayout layer;

    public LibraryExpansionViewport(Context context, Function0<LibraryExpansionMotion> currentMotion, Function0<?> needsFrames) {
        super(context);
        this.currentMotion = currentMotion;
        this.needsFrames = needsFrames;
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setImportantForAccessibility(2);
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        this.layer = frameLayout;
        setImportantForAccessibility(2);
        setClipChildren(true);
        setClipToPadding(true);
        addView(frameLayout);
    }

    public final void setContent(View content) {
        // Passing the same view again does nothing. Otherwise the old child is removed, a null
        // content leaves the layer empty, and new content fills the width with wrap-content
        // height.
        if (this.content != content) {
            this.layer.removeAllViews();
            this.content = content;
            if (content != null) {
                this.layer.addView(content, new FrameLayout.LayoutParams(-1, -2));
            }
            requestLayout();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.layer.measure(widthMeasureSpec, heightMeasureSpec);
        LibraryExpansionMotion expansionMotion = this.currentMotion.invoke();
        FrameLayout frameLayout = this.layer;
        // Size packed as width in the high 32 bits and height in the low 32 bits
        expansionMotion.measured(new IntSize((((long) frameLayout.getMeasuredWidth()) << 32) | (((long) frameLayout.getMeasuredHeight()) & 4294967295L)));
        // This view takes the motion's size rather than the layer's, so the motion decides how
        // much shows. Negative components clamp to 0 before resolveSize applies the parent spec.
        long measuredSize = expansionMotion.getMeasuredSize().packedValue;
        // For a 300x120 layer the packed value is (300 << 32) | 120, so shifting right by 32
        // yields 300 and masking the low word yields 120.
        int sizeWidth = (int) (measuredSize >> 32);
        int sizeHeight = (int) (measuredSize & 4294967295L);
        setMeasuredDimension(View.resolveSize(Math.max(sizeWidth, 0), widthMeasureSpec), View.resolveSize(Math.max(sizeHeight, 0), heightMeasureSpec));
        publishAlpha();
        this.needsFrames.invoke();
    }

    public final void publishAlpha() {
        float alpha;
        LibraryExpansionMotion libraryExpansionMotion = this.currentMotion.invoke();
        TransitionValue transitionValue = libraryExpansionMotion.getFade();
        // A running fade supplies the alpha; otherwise the alpha snaps to 1 for target Visible and
        // to 0 for any other phase.
        if (transitionValue != null) {
            alpha = ((Number) transitionValue.value).floatValue();
        } else {
            alpha = libraryExpansionMotion.getTarget() == LibraryExpansionMotion.Phase.Visible ? 1.0f : 0.0f;
        }
        this.layer.setAlpha(alpha);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centered horizontally, anchored to the bottom edge
        int width = MathKt.roundToInt((getWidth() - this.layer.getMeasuredWidth()) / 2.0f);
        FrameLayout frameLayout = this.layer;
        // The top goes negative when this view is shorter than the layer: a height of 80 with a
        // 120 px layer gives -40, and clipChildren hides the layer's top 40 px.
        int height = getHeight() - frameLayout.getMeasuredHeight();
        frameLayout.layout(width, height, frameLayout.getMeasuredWidth() + width, frameLayout.getMeasuredHeight() + height);
    }
}
