/*
 * Fixed spacing for the recording player: a side inset, a 128dp waveform, gaps around the
 * controls, errors and heading glyph, and the top gap and bottom padding of the trim actions.
 * Every value is a literal, so the class carries no state and all its instances behave the same.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeRecordingPlayerLayout {
    @Override
    public final boolean equals(Object o) {
        // Equality reduces to an instanceof check, because all nine comparisons, including 0.0F
        // with itself, are always true.
        return this == o || o instanceof NativeRecordingPlayerLayout && Float.compare(14.0F, 14.0F) == 0
                && Float.compare(128.0F, 128.0F) == 0 && Float.compare(2.0F, 2.0F) == 0
                && Float.compare(8.0F, 8.0F) == 0 && Float.compare(5.0F, 5.0F) == 0 && Float.compare(17.0F, 17.0F) == 0
                && Float.compare(7.0F, 7.0F) == 0 && Float.compare(0.0F, 0.0F) == 0 && Float.compare(6.0F, 6.0F) == 0;
    }

    @Override
    public final int hashCode() {
        // Hash over the same nine values in toString order, so it is the same for every instance.
        int m = FileProvider$$ExternalSyntheticOutline0.m(0.0F,
                FileProvider$$ExternalSyntheticOutline0.m(7.0F,
                FileProvider$$ExternalSyntheticOutline0.m(17.0F,
                FileProvider$$ExternalSyntheticOutline0.m(5.0F,
                FileProvider$$ExternalSyntheticOutline0.m(8.0F,
                FileProvider$$ExternalSyntheticOutline0.m(2.0F,
                FileProvider$$ExternalSyntheticOutline0.m(128.0F, Float.hashCode(14.0F) * 31, 31), 31), 31), 31), 31),
                31), 31);
        return Float.hashCode(6.0F) + m;
    }

    @Override
    public final String toString() {
        return "NativeRecordingPlayerLayout(sideInsetDp=14.0, waveformHeightDp=128.0, controlGapDp=2.0, errorGapDp=8.0, headingBottomGapDp=5.0, headingGlyphDp=17.0, headingGlyphGapDp=7.0, trimActionsTopGapDp=0.0, trimActionsBottomPaddingDp=6.0)";
    }
}
