/*
 * Tree node that carries present, hidden and visibleToUser flags plus a list of children. equals,
 * hashCode and toString each cover the three flags and the children, so comparing two trees
 * descends through the children's own equals.
 */
package app.garravan.reverb;

import java.util.ArrayList;

public final class NativeOnboardingPagerNode {

    public final boolean present;

    public final boolean hidden;

    public final boolean visibleToUser;

    public final ArrayList children;

    public NativeOnboardingPagerNode(boolean present, boolean hidden, boolean visibleToUser, ArrayList children) {
        this.present = present;
        this.hidden = hidden;
        this.visibleToUser = visibleToUser;
        // The caller's list is stored by reference, so a later change to that list changes this
        // node's equality, hash and text.
        this.children = children;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeOnboardingPagerNode)) {
            return false;
        }
        NativeOnboardingPagerNode nativeOnboardingPagerNode = (NativeOnboardingPagerNode) obj;
        // ArrayList.equals compares element by element in order, so the same children in another
        // order are not equal.
        return this.present == nativeOnboardingPagerNode.present && this.hidden == nativeOnboardingPagerNode.hidden
                && this.visibleToUser == nativeOnboardingPagerNode.visibleToUser
                && this.children.equals(nativeOnboardingPagerNode.children);
    }

    public final int hashCode() {
        return this.children.hashCode() + CaptureResolvedBufferState$$ExternalSyntheticOutline0.m(
                CaptureResolvedBufferState$$ExternalSyntheticOutline0.m(Boolean.hashCode(this.present) * 31, 31, this.hidden),
                31, this.visibleToUser);
    }

    public final String toString() {
        return "NativeOnboardingPagerNode(present=" + this.present + ", hidden=" + this.hidden + ", visibleToUser="
                + this.visibleToUser + ", children=" + this.children + ")";
    }
}
