/*
 * Immutable snapshot of a source element's accessibility state, compared by all four fields, that
 * copies itself onto an AccessibilityNodeInfo through populate. NativeActionDescriptionView
 * fetches one per query and also reads present directly to hide itself and refuse actions.
 */
package garravan.ui.text.view;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

public final class NativeSourceAccessibilityNode {
    public final boolean present;
    public final boolean hidden;
    public final boolean visibleToUser;
    public final Rect boundsInScreen;

    public NativeSourceAccessibilityNode(boolean present, boolean hidden, boolean visibleToUser, Rect boundsInScreen) {
        super();
        this.present = present;
        this.hidden = hidden;
        this.visibleToUser = visibleToUser;
        this.boundsInScreen = boundsInScreen;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof NativeSourceAccessibilityNode)) {
            return false;
        }

        if(this.present != ((NativeSourceAccessibilityNode)other).present) {
            return false;
        }

        if(this.hidden != ((NativeSourceAccessibilityNode)other).hidden) {
            return false;
        }

        if(this.visibleToUser != ((NativeSourceAccessibilityNode)other).visibleToUser) {
            return false;
        }

        if(!this.boundsInScreen.equals(((NativeSourceAccessibilityNode)other).boundsInScreen)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return this.boundsInScreen.hashCode() + ((((Boolean.hashCode(this.present) * 0x1F + Boolean.hashCode(this.hidden)) * 0x1F) + Boolean.hashCode(this.visibleToUser)) * 0x1F);
    }

    public final void populate(AccessibilityNodeInfo info) {
        // Importance is the inverse of hidden: a hidden node is still written to the info but
        // marked unimportant.
        info.setImportantForAccessibility(!this.hidden);
        boolean visible = true;
        // Visible only when both present and visibleToUser hold; for example, a present node with
        // visibleToUser false still reports invisible.
        if(!this.present) {
            visible = false;
        }
        else if(!this.visibleToUser) {
            visible = false;
        }

        info.setVisibleToUser(visible);
        // Only hidden forces screen-reader focus off; otherwise the value the caller set earlier
        // is left as it is.
        if(this.hidden) {
            info.setScreenReaderFocusable(false);
        }

        // Bounds are written even when the node is absent or hidden.
        info.setBoundsInScreen(this.boundsInScreen);
    }

    @Override
    public String toString() {
        return "NativeSourceAccessibilityNode(present=" + this.present + ", hidden=" + this.hidden + ", visibleToUser=" + this.visibleToUser + ", boundsInScreen=" + this.boundsInScreen + ')';
    }
}
