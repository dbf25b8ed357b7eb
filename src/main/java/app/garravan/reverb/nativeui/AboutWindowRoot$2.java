/*
 * Keeps insets animations in line with the content view's position inside AboutWindowRoot. Each
 * callback measures the four gaps between the root's edges and the content's edges, clamps them at
 * zero and subtracts them. onProgress shrinks the live insets for every animation frame. onStart
 * shrinks the animation bounds handed to descendants. When all gaps are zero, both return their
 * input untouched. For example, with content placed 24 pixels from the top and bottom, a 300-pixel
 * keyboard inset reaches the content as 276.
 */
package app.garravan.reverb.nativeui;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public final class AboutWindowRoot$2 extends WindowInsetsAnimationCompat.Callback {
    public final AboutWindowRoot root;

    public AboutWindowRoot$2(AboutWindowRoot root) {
        // Mode 1 is DISPATCH_MODE_CONTINUE_ON_SUBTREE, so child views still receive the animation
        // callbacks after this one.
        super(1);
        this.root = root;
    }

    @Override
    public final WindowInsetsCompat onProgress(WindowInsetsCompat insets, List runningAnimations) {
        ReverbAboutContentView contentView = this.root.content;
        int leftInset = Math.max(0, contentView.getLeft());
        int topInset = Math.max(0, contentView.getTop());
        int rightInset = Math.max(0, this.root.getWidth() - contentView.getRight());
        int bottomInset = Math.max(0, this.root.getHeight() - contentView.getBottom());
        return leftInset != 0 || topInset != 0 || rightInset != 0 || bottomInset != 0
                ? insets.inset(leftInset, topInset, rightInset, bottomInset)
                : insets;
    }

    @Override
    public final WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat animation,
                                                                  WindowInsetsAnimationCompat.BoundsCompat bounds) {
        ReverbAboutContentView contentView = this.root.content;
        int leftInset = Math.max(0, contentView.getLeft());
        int topInset = Math.max(0, contentView.getTop());
        int rightInset = Math.max(0, this.root.getWidth() - contentView.getRight());
        int bottomInset = Math.max(0, this.root.getHeight() - contentView.getBottom());
        if (leftInset != 0 || topInset != 0 || rightInset != 0 || bottomInset != 0) {
            Insets insetsValue = Insets.of(leftInset, topInset, rightInset, bottomInset);
            bounds = bounds.inset(insetsValue);
        }

        return bounds;
    }
}
