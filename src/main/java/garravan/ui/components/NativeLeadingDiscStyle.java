/*
 * Holds no fields; its slot, disc, glyph and content sizes are constants that appear only in
 * toString. As a result every instance equals every other instance and shares the same hash.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/** Fixed sizes of the leading disc slot in list rows. */
public final class NativeLeadingDiscStyle {
    @Override
    public final boolean equals(Object other) {
        // Each Float.compare compares a constant with itself, so equality reduces to the type
        // check.
        return this == other || other instanceof NativeLeadingDiscStyle && Float.compare(72.0f, 72.0f) == 0
                && Float.compare(68.0f, 68.0f) == 0 && Float.compare(44.0f, 44.0f) == 0
                && Float.compare(22.0f, 22.0f) == 0 && Float.compare(24.0f, 24.0f) == 0
                && Float.compare(22.0f, 22.0f) == 0;
    }

    @Override
    public final int hashCode() {
        // Built only from constants, so every instance gets the same hash, which agrees with
        // equals.
        int result = FileProvider$$ExternalSyntheticOutline0.m(24.0f,
                FileProvider$$ExternalSyntheticOutline0.m(22.0f,
                FileProvider$$ExternalSyntheticOutline0.m(44.0f,
                FileProvider$$ExternalSyntheticOutline0.m(68.0f, Float.hashCode(72.0f) * 31, 31), 31), 31), 31);
        return Float.hashCode(22.0f) + result;
    }

    @Override
    public final String toString() {
        // The labels name each constant, in dp.
        return "NativeLeadingDiscStyle(slotWidthDp=72.0, slotHeightDp=68.0, diameterDp=44.0, radiusDp=22.0, glyphDp=24.0, contentDp=22.0)";
    }
}
