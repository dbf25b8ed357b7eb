/*
 * Fixed style values for the range time bubble: a 10dp corner radius, 1dp active elevation, an 84
 * by 28dp box placed 3dp from the top, and text insets of 5dp horizontally and 2dp vertically. The
 * class has no state, so every instance is interchangeable.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeRangeTimeBubbleStyle {
    @Override
    public final boolean equals(Object o) {
        // Only the type check can fail, because each float comparison is a literal against itself.
        return this == o || o instanceof NativeRangeTimeBubbleStyle && Float.compare(10.0F, 10.0F) == 0
                && Float.compare(1.0F, 1.0F) == 0 && Float.compare(84.0F, 84.0F) == 0
                && Float.compare(28.0F, 28.0F) == 0 && Float.compare(3.0F, 3.0F) == 0 && Float.compare(5.0F, 5.0F) == 0
                && Float.compare(2.0F, 2.0F) == 0;
    }

    @Override
    public final int hashCode() {
        // A constant hash built from the same seven values in toString order.
        int m = FileProvider$$ExternalSyntheticOutline0.m(5.0F,
                FileProvider$$ExternalSyntheticOutline0.m(3.0F,
                FileProvider$$ExternalSyntheticOutline0.m(28.0F,
                FileProvider$$ExternalSyntheticOutline0.m(84.0F,
                FileProvider$$ExternalSyntheticOutline0.m(1.0F, Float.hashCode(10.0F) * 31, 31), 31), 31), 31), 31);
        return Float.hashCode(2.0F) + m;
    }

    @Override
    public final String toString() {
        return "NativeRangeTimeBubbleStyle(cornerRadiusDp=10.0, activeElevationDp=1.0, widthDp=84.0, heightDp=28.0, topDp=3.0, textHorizontalInsetDp=5.0, textVerticalInsetDp=2.0)";
    }
}
