/*
 * Fixed layout values for the range timeline: a 12dp side inset, a waveform 42dp from the top and
 * 146dp tall, and 44dp wide endpoints.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeRangeTimelineStyle {
    @Override
    public final boolean equals(Object o) {
        // All instances are equal and share one constant hash, since both methods use only these
        // literals.
        return this == o || o instanceof NativeRangeTimelineStyle && Float.compare(12.0F, 12.0F) == 0
                && Float.compare(42.0F, 42.0F) == 0 && Float.compare(146.0F, 146.0F) == 0
                && Float.compare(44.0F, 44.0F) == 0;
    }

    @Override
    public final int hashCode() {
        int m = FileProvider$$ExternalSyntheticOutline0.m(146.0F,
                FileProvider$$ExternalSyntheticOutline0.m(42.0F, Float.hashCode(12.0F) * 31, 31), 31);
        return Float.hashCode(44.0F) + m;
    }

    @Override
    public final String toString() {
        return "NativeRangeTimelineStyle(sideInsetDp=12.0, waveformTopDp=42.0, waveformHeightDp=146.0, endpointWidthDp=44.0)";
    }
}
