/*
 * Maps a rect given in a descendant view's coordinates into an ancestor's coordinates by walking
 * up the parent chain. It returns null when either view is detached or when the ancestor is not
 * among the descendant's parents.
 */
package app.garravan.reverb.nativeui;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

import garravan.ui.geometry.Rect;

public abstract class NativeVerticalAccessibilityKt {
    public static final Rect nativeBringIntoViewLocalRect(View ancestor, View descendant, Rect rect) {
        ancestor.getClass();
        descendant.getClass();
        if (ancestor.isAttachedToWindow() && descendant.isAttachedToWindow()) {
            RectF rectF = new RectF(0.0f, 0.0f, descendant.getWidth(), descendant.getHeight());
            View view = descendant;
            while (view != ancestor) {
                ViewParent parent = view.getParent();
                View parentView = parent instanceof View ? (View) parent : null;
                if (parentView == null) {
                    return null;
                }
                // Each step applies the view's transform matrix first, then shifts by the view's
                // position in its parent minus the parent's scroll.
                view.getMatrix().mapRect(rectF);
                rectF.offset(view.getLeft() - parentView.getScrollX(), view.getTop() - parentView.getScrollY());
                view = parentView;
            }
            // Only the top-left corner of the mapped bounds is used: the incoming rect is moved by
            // it, not resized.
            float left = rectF.left;
            float top = rectF.top;
            // Packs the offset as raw float bits: x in the high half, y in the low half.
            return rect.translate_szfHCVE((Float.floatToRawIntBits(top) & 4294967295L) | (((long) Float.floatToRawIntBits(left)) << 32));
        }
        return null;
    }
}
