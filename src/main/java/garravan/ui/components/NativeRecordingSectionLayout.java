/*
 * Fixed spacing for the recording section: 16dp sides, 12dp for both the title top inset and the
 * body gap, and 14 by 8dp warning insets.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeRecordingSectionLayout {
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeRecordingSectionLayout)) {
            return false;
        }
        // Any instance equals any other, because there are no fields to compare.
        return true;
    }

    @Override
    public final int hashCode() {
        // Constant hash over the five integers in toString order.
        int m = FileProvider$$ExternalSyntheticOutline0.m(14,
                FileProvider$$ExternalSyntheticOutline0.m(12,
                FileProvider$$ExternalSyntheticOutline0.m(12, Integer.hashCode(16) * 31, 31), 31), 31);
        return Integer.hashCode(8) + m;
    }

    @Override
    public final String toString() {
        return "NativeRecordingSectionLayout(sideInsetDp=16, titleTopInsetDp=12, bodyGapDp=12, warningHorizontalInsetDp=14, warningVerticalInsetDp=8)";
    }
}
