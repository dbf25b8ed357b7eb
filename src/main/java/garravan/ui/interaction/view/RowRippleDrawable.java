/*
 * A RippleDrawable for rows that remembers a last color in lastColor.
 */
package garravan.ui.interaction.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

public final class RowRippleDrawable extends RippleDrawable {
    public Integer lastColor;

    public RowRippleDrawable(ColorStateList color, Drawable content, Drawable mask) {
        super(color, content, mask);
    }

    /**
     * Returning false keeps the ripple drawn inside this drawable's own bounds instead of
     * projected onto an ancestor.
     */
    @Override
    public boolean isProjected() {
        return false;
    }
}
