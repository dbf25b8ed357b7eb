/*
 * Immutable value that says where the global feedback sits: whether delivery is allowed, its z
 * value, its bottom padding in dp and whether the navigation bar's bottom inset is added. Equality
 * uses the four fields, while the hash and toString also carry the constant 18, so the fixed
 * padding shows up in both.
 */
package app.garravan.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/* Placement of the global feedback; the horizontal padding is fixed at 18dp. */
public final class NativeMainFeedbackPlacement {

    public final boolean deliveryAllowed;

    public final float z;

    public final int bottomPaddingDp;

    public final boolean addNavigationBarBottom;

    public NativeMainFeedbackPlacement(boolean deliveryAllowed, float z, int bottomPaddingDp, boolean addNavigationBarBottom) {
        this.deliveryAllowed = deliveryAllowed;
        this.z = z;
        this.bottomPaddingDp = bottomPaddingDp;
        this.addNavigationBarBottom = addNavigationBarBottom;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeMainFeedbackPlacement)) {
            return false;
        }
        NativeMainFeedbackPlacement nativeMainFeedbackPlacement = (NativeMainFeedbackPlacement) obj;
        // Float.compare treats two NaN values as equal and tells 0.0f from -0.0f, which == would
        // not.
        return this.deliveryAllowed == nativeMainFeedbackPlacement.deliveryAllowed &&
                Float.compare(this.z, nativeMainFeedbackPlacement.z) == 0 &&
                this.bottomPaddingDp == nativeMainFeedbackPlacement.bottomPaddingDp &&
                this.addNavigationBarBottom == nativeMainFeedbackPlacement.addNavigationBarBottom;
    }

    public final int hashCode() {
        // The constant 18 is the same for every instance, so mixing it in leaves the hash
        // consistent with equals, which never compares it.
        return Boolean.hashCode(this.addNavigationBarBottom) +
                FileProvider$$ExternalSyntheticOutline0.m(this.bottomPaddingDp,
                        FileProvider$$ExternalSyntheticOutline0.m(18,
                                FileProvider$$ExternalSyntheticOutline0.m(this.z,
                                        Boolean.hashCode(this.deliveryAllowed) * 31, 31),
                                31),
                        31);
    }

    public final String toString() {
        // horizontalPaddingDp is printed from a literal, since no field stores it.
        return "NativeMainFeedbackPlacement(deliveryAllowed=" + this.deliveryAllowed + ", z=" + this.z +
                ", horizontalPaddingDp=18, bottomPaddingDp=" + this.bottomPaddingDp + ", addNavigationBarBottom=" +
                this.addNavigationBarBottom + ")";
    }
}
