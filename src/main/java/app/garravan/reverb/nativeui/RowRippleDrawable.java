/*
 * A RippleDrawable that always reports itself as not projected, so it never draws onto an
 * ancestor's surface.
 */
package app.garravan.reverb.nativeui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

public final class RowRippleDrawable extends RippleDrawable {
    public Integer lastColor;

    @Override
    public final boolean isProjected() {
        return false;
    }

    public RowRippleDrawable(ColorStateList tint, Drawable top, Drawable rippleMask) {
        super(tint, top, rippleMask);
    }
}
