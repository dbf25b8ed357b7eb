/*
 * Immutable value giving where feedback goes: whether delivery is allowed, the layer, a bottom
 * padding in dp, and whether the navigation bar inset is added. Equality covers all four fields.
 * The horizontal padding is not a field but a fixed 18 that appears in both the hash and the text
 * form.
 */
package garravan.ui.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class ReverbMainFeedbackPlacement {
    public final boolean deliveryAllowed;
    public final ReverbMainFeedbackLayer layer;
    public final int bottomPaddingDp;
    public final boolean addNavigationBarBottom;

    public ReverbMainFeedbackPlacement(final boolean deliveryAllowed, final ReverbMainFeedbackLayer layer, final int bottomPaddingDp, final boolean addNavigationBarBottom) {
        this.deliveryAllowed = deliveryAllowed;
        this.layer = layer;
        this.bottomPaddingDp = bottomPaddingDp;
        this.addNavigationBarBottom = addNavigationBarBottom;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this != other) {
            if (other instanceof ReverbMainFeedbackPlacement) {
                ReverbMainFeedbackPlacement placement = (ReverbMainFeedbackPlacement)other;
                if (this.deliveryAllowed == placement.deliveryAllowed && this.layer == placement.layer && this.bottomPaddingDp == placement.bottomPaddingDp && this.addNavigationBarBottom == placement.addNavigationBarBottom) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(this.deliveryAllowed) * 31;
        // The constant 18 stands for the fixed horizontal padding, so it adds the same amount for
        // every instance and keeps equal placements hashing alike. The layer contributes its enum
        // identity hash, which may differ between process runs.
        int withPadding = FileProvider$$ExternalSyntheticOutline0.m(18, (this.layer.hashCode() + hash) * 31, 31);
        int withBottom = FileProvider$$ExternalSyntheticOutline0.m(this.bottomPaddingDp, withPadding, 31);
        return Boolean.hashCode(this.addNavigationBarBottom) + withBottom;
    }

    @Override
    public final String toString() {
        return "ReverbMainFeedbackPlacement(deliveryAllowed=" + this.deliveryAllowed + ", layer=" + this.layer + ", horizontalPaddingDp=18, bottomPaddingDp=" + this.bottomPaddingDp + ", addNavigationBarBottom=" + this.addNavigationBarBottom + ")";
    }
}
