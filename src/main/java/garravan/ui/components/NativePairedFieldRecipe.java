/*
 * Stateless recipe whose corner radius, padding, column gap and supporting gap are fixed
 * constants, so every instance is equal, hashes the same and prints the same values.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativePairedFieldRecipe {

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativePairedFieldRecipe)) {
            return false;
        }
        return Float.compare(23.0f, 23.0f) == 0 && Float.compare(20.0f, 20.0f) == 0 && Float.compare(24.0f, 24.0f) == 0 && Float.compare(12.0f, 12.0f) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(12.0f) + FileProvider$$ExternalSyntheticOutline0.m(24.0f, FileProvider$$ExternalSyntheticOutline0.m(20.0f, Float.hashCode(23.0f) * 31, 31), 31);
    }

    public final String toString() {
        return "NativePairedFieldRecipe(cornerRadiusDp=23.0, paddingDp=20.0, columnGapDp=24.0, supportingGapDp=12.0)";
    }
}
