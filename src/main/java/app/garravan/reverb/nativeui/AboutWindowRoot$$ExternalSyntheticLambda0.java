/*
 * Narrows window insets by the space between the root's edges and its content view's edges, so the
 * content only gets the part of each inset it overlaps. Each gap is clamped at zero. For example,
 * a root 1080 wide with content ending at 1040 takes 40 off the right inset.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class AboutWindowRoot$$ExternalSyntheticLambda0 implements OnApplyWindowInsetsListener {
    public final AboutWindowRoot root;

    public AboutWindowRoot$$ExternalSyntheticLambda0(AboutWindowRoot root) {
        this.root = root;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        ReverbAboutContentView contentView = this.root.content;
        int leftInset = Math.max(0, contentView.getLeft());
        int topInset = Math.max(0, contentView.getTop());
        int rightInset = Math.max(0, this.root.getWidth() - contentView.getRight());
        int bottomInset = Math.max(0, this.root.getHeight() - contentView.getBottom());
        // When every gap is zero, the incoming insets object is returned unchanged rather than
        // rebuilt.
        return (leftInset != 0 || topInset != 0 || rightInset != 0 || bottomInset != 0)
                ? insets.inset(leftInset, topInset, rightInset, bottomInset)
                : insets;
    }
}
