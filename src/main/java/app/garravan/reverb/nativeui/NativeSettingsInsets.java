/*
 * Immutable holder for four int insets that compares by value. Equality, hashing and text form all
 * use the fields in the order left, top, right, bottom.
 */
package app.garravan.reverb.nativeui;

public final class NativeSettingsInsets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public NativeSettingsInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeSettingsInsets)) {
            return false;
        }
        NativeSettingsInsets nativeSettingsInsets = (NativeSettingsInsets) other;
        // Compares the fields in declaration order and returns false at the first mismatch.
        if (this.left != nativeSettingsInsets.left) {
            return false;
        }
        if (this.top != nativeSettingsInsets.top) {
            return false;
        }
        if (this.right != nativeSettingsInsets.right) {
            return false;
        }
        return this.bottom == nativeSettingsInsets.bottom;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns its argument, so the result is
        // ((left*31+top)*31+right)*31+bottom. Example: (1,2,3,4) gives 31+2=33, 33*31+3=1026,
        // 1026*31+4=31810.
        return Integer.hashCode(this.bottom) + ((Integer.hashCode(this.right) + ((Integer.hashCode(this.top) + (Integer.hashCode(this.left) * 31)) * 31)) * 31);
    }

    @Override
    public String toString() {
        // Example: insets (1,2,3,4) print as NativeSettingsInsets(left=1, top=2, right=3,
        // bottom=4).
        int left = this.left;
        int top = this.top;
        int right = this.right;
        int bottom = this.bottom;
        StringBuilder sb = new StringBuilder();
        sb.append("NativeSettingsInsets(left=");
        sb.append(left);
        sb.append(", top=");
        sb.append(top);
        sb.append(", right=");
        sb.append(right);
        sb.append(", bottom=");
        sb.append(bottom);
        sb.append(")");
        return sb.toString();
    }
}
