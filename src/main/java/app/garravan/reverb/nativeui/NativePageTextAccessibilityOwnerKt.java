/*
 * Walks from a view up through its parents and reports whether the given ancestor, or the view
 * itself, is met before a null or non-View parent ends the walk; a null view returns false.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewParent;

public abstract class NativePageTextAccessibilityOwnerKt {
    public static final boolean isWithin(View view, View ancestor) {
        View current = view;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                current = null;
            }
        }
        return false;
    }
}
