/*
 * Turns off child clipping on a group and, recursively, on every nested group beneath it. A group
 * equal to root stops the descent.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewGroup;

public abstract class ReverbAboutDialogKt {
    public static final void disableClippingUntil(ViewGroup group, AboutWindowRoot root) {
        group.setClipChildren(false);
        // The root still gets clipping turned off before this return, but its children are not
        // visited. Children that are not ViewGroups are skipped.
        if (group == root) {
            return;
        }
        int index = 0;
        int childCount = group.getChildCount();
        while (index < childCount) {
            View child = group.getChildAt(index);
            ViewGroup childGroup = child instanceof ViewGroup ? (ViewGroup) child : null;
            if (childGroup != null) {
                disableClippingUntil(childGroup, root);
            }
            index++;
        }
    }
}
