/*
 * Hosts a menu content view as its single child. It passes the parent's measure specs through
 * unchanged, adopts the menu's measured size and lays the menu out at its own origin. Clipping is
 * turned off so the menu can draw past the layer's bounds. The layer itself takes no focus, clicks
 * or accessibility role.
 */
package app.garravan.reverb.nativeui;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public final class SettingsMenuAnimationLayer extends ViewGroup {
    public final SettingsMenuContent menu;

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ((View)this.menu)
            .layout(0, 0, ((View)this.menu).getMeasuredWidth(), ((View)this.menu).getMeasuredHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ((View)this.menu).measure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(((View)this.menu).getMeasuredWidth(), ((View)this.menu).getMeasuredHeight());
    }

    public SettingsMenuAnimationLayer(SettingsMenuContent menu) {
        super(menu.getContext());
        this.menu = menu;
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.setClipToOutline(false);
        this.setFocusable(false);
        this.setClickable(false);
        // 262144 is FOCUS_AFTER_DESCENDANTS, so focus can still reach the menu even though the
        // layer is not focusable.
        this.setDescendantFocusability(262144);
        this.setImportantForAccessibility(2);
        // setForceDarkAllowed exists only from API 29, which is why the version check is needed.
        if (Build.VERSION.SDK_INT >= 29) {
            this.setForceDarkAllowed(false);
        }
        this.addView((View)this.menu);
    }
}
