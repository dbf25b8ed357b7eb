/*
 * Keeps the root's inset animations relative to its content box. onStart shrinks the animation
 * bounds by the gaps between the root's edges and the content's edges. onProgress passes each
 * inset update to the status bar protection, then shrinks the insets by the same gaps. The gaps
 * are read live from the current layout, so they follow the centering done by
 * FloatingWindowRoot.onLayout.
 */
package garravan.ui.components;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public final class FloatingWindowRoot$2 extends WindowInsetsAnimationCompat.Callback {
    public final FloatingWindowRoot root;

    public FloatingWindowRoot$2(FloatingWindowRoot root) {
        super(1);
        this.root = root;
    }

    // Shrinks the animation bounds by the space around the content
    @Override
    public final WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat animation, WindowInsetsAnimationCompat.BoundsCompat bounds) {
        View content = this.root.content;
        // Gaps are floored at 0 because overflowing content can start before or end after the
        // root. For example, content from 196 to 884 in a 1080-wide root gives left and right gaps
        // of 196.
        int left = Math.max(0, content.getLeft());
        int top = Math.max(0, content.getTop());
        int right = Math.max(0, this.root.getWidth() - content.getRight());
        int bottom = Math.max(0, this.root.getHeight() - content.getBottom());
        // Without gaps the incoming bounds are returned as they are, with no new object.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return bounds;
        }
        Insets insets = Insets.of(left, top, right, bottom);
        // Both bounds, lower and upper, are shrunk by the same four gaps.
        return bounds.inset(insets);
    }

    @Override
    public final WindowInsetsCompat onProgress(WindowInsetsCompat insets, List runningAnimations) {
        NativeStatusBarProtection protection = this.root.statusBarProtection;
        if (protection != null) {
            // The protection sees the full, unshrunk insets, before they are reduced for the
            // content.
            protection.updateInsets(insets);
        }
        View content = this.root.content;
        int left = Math.max(0, content.getLeft());
        int top = Math.max(0, content.getTop());
        int right = Math.max(0, this.root.getWidth() - content.getRight());
        int bottom = Math.max(0, this.root.getHeight() - content.getBottom());
        return (left == 0 && top == 0 && right == 0 && bottom == 0) ? insets : insets.inset(left, top, right, bottom);
    }
}
