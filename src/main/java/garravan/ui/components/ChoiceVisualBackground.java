/*
 * Wraps a background drawable and draws it inset from its own bounds, reading the vertical and
 * optional horizontal insets from callbacks each time the bounds are applied. Drawing always
 * reapplies the insets. Outlines reapply them only when a horizontal inset exists, and in that
 * case invalidations raised during the resize are swallowed.
 */
package garravan.ui.components;

import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;


public final class ChoiceVisualBackground extends DrawableWrapper {
    public final Function0 horizontalInset;
    public final Function0 inset;
    // Set while the wrapped drawable is being resized, so its own invalidations are ignored.
    public boolean updatingContentBounds;

    public ChoiceVisualBackground(final Drawable background, final Function0 horizontalInset, final Function0 inset) {
        super(background);
        this.horizontalInset = horizontalInset;
        this.inset = inset;
    }

    public final void draw(final Canvas canvas) {
        canvas.getClass();
        this.updateContentBounds();
        super.draw(canvas);
    }

    public final void getOutline(final Outline outline) {
        outline.getClass();
        if (this.horizontalInset != null) {
            this.updateContentBounds();
        }
        super.getOutline(outline);
    }

    public final void invalidateDrawable(final Drawable drawable) {
        drawable.getClass();
        if (this.updatingContentBounds && this.horizontalInset != null) return;
        super.invalidateDrawable(drawable);
    }

    public final void updateContentBounds() {
        // Each inset is clamped to half the bounds, so opposite sides can meet but never cross:
        // bounds of 100x40 with an inset of 30 give vInset 20 and a zero-height content area.
        final int vInset = RangesKt.coerceIn(((Number) this.inset.invoke()).intValue(), 0, this.getBounds().height() / 2);
        final Function0 horizontalInset = this.horizontalInset;
        final int hInset = RangesKt.coerceIn(horizontalInset != null ? ((Number) horizontalInset.invoke()).intValue() : 0, 0, this.getBounds().width() / 2);
        this.updatingContentBounds = true;

        // The finally block clears the flag even if setBounds throws, so later invalidations are
        // not suppressed forever.
        try {
            final Drawable drawable = this.getDrawable();
            if (drawable != null) {
                drawable.setBounds(this.getBounds().left + hInset, this.getBounds().top + vInset, this.getBounds().right - hInset, this.getBounds().bottom - vInset);
            }
        } finally {
            this.updatingContentBounds = false;
        }

    }
}
