/*
 * Fixed insets for the recording info row: 14dp horizontal, 11dp vertical and a 2dp gap between
 * labels.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeRecordingInfoRowLayout {
    @Override
    public final boolean equals(Object o) {
        // Only the type matters here, because the float comparisons are literals against
        // themselves.
        return this == o || o instanceof NativeRecordingInfoRowLayout && Float.compare(14.0F, 14.0F) == 0
                && Float.compare(11.0F, 11.0F) == 0 && Float.compare(2.0F, 2.0F) == 0;
    }

    @Override
    public final int hashCode() {
        int m = FileProvider$$ExternalSyntheticOutline0.m(11.0F, Float.hashCode(14.0F) * 31, 31);
        return Float.hashCode(2.0F) + m;
    }

    @Override
    public final String toString() {
        return "NativeRecordingInfoRowLayout(horizontalInsetDp=14.0, verticalInsetDp=11.0, labelGapDp=2.0)";
    }
}
