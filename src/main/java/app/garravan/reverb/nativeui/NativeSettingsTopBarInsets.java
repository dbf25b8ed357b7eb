/*
 * Immutable value holding left, top and right integers, with equality, hashing and a readable
 * string all built from those three fields, so two instances with the same numbers are
 * interchangeable in comparisons and as map keys.
 */
package app.garravan.reverb.nativeui;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeSettingsTopBarInsets {
    public final int left;
    public final int top;
    public final int right;

    public NativeSettingsTopBarInsets(int left, int top, int right) {
        this.left = left;
        this.top = top;
        this.right = right;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeSettingsTopBarInsets)) {
            return false;
        }
        NativeSettingsTopBarInsets insets = (NativeSettingsTopBarInsets) other;
        return this.left == insets.left && this.top == insets.top && this.right == insets.right;
    }

    public final int hashCode() {
        // Folds in left first, then top, then right, so equal insets always produce equal hashes,
        // as equals requires.
        return Integer.hashCode(this.right) + FileProvider$$ExternalSyntheticOutline0.m(this.top, Integer.hashCode(this.left) * 31, 31);
    }

    public final String toString() {
        int left = this.left;
        int top = this.top;
        return FileProvider$$ExternalSyntheticOutline0.m("NativeSettingsTopBarInsets(left=", left, ", top=", top, ", right=").append(this.right).append(")").toString();
    }
}
