/*
 * Value object for one pager node with its present, hidden and visibleToUser flags and list of
 * children, compared and hashed over all four.
 */
package garravan.ui.reverb.onboarding;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import java.util.ArrayList;

public final class NativeOnboardingPagerNode {
    public final boolean hidden;
    public final ArrayList children;
    public final boolean present;
    public final boolean visibleToUser;

    /**
     * Constructor order is present, hidden, visibleToUser, children, which differs from the field
     * order.
     */
    public NativeOnboardingPagerNode(boolean present, boolean hidden, boolean visibleToUser, ArrayList children) {
        this.present = present;
        this.hidden = hidden;
        this.visibleToUser = visibleToUser;
        this.children = children;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeOnboardingPagerNode)) {
            return false;
        }
        NativeOnboardingPagerNode that = (NativeOnboardingPagerNode) other;
        // Children compare with the list's equals, so equal nodes need equal children in the same
        // order.
        return this.present == that.present && this.hidden == that.hidden && this.visibleToUser == that.visibleToUser && this.children.equals(that.children);
    }

    public final int hashCode() {
        // Starts from present's hash times 31, folds in hidden and visibleToUser through
        // FileProvider$$ExternalSyntheticOutline0.m with multiplier 31, then adds the children's
        // hash.
        return this.children.hashCode() + FileProvider$$ExternalSyntheticOutline0.m(FileProvider$$ExternalSyntheticOutline0.m(Boolean.hashCode(this.present) * 31, 31, this.hidden), 31, this.visibleToUser);
    }

    public final String toString() {
        StringBuilder append = new StringBuilder("NativeOnboardingPagerNode(present=").append(this.present).append(", hidden=").append(this.hidden);
        append.append(", visibleToUser=").append(this.visibleToUser).append(", children=").append(this.children).append(')');
        return append.toString();
    }
}
