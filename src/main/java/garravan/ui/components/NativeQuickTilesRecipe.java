/*
 * Holds the fixed geometry of the quick tiles section as literals, not fields, and Default is the
 * shared instance. toString names each value, and equals and hashCode are built from those same
 * constants.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/** Fixed native geometry for the Quick tiles section. */
public final class NativeQuickTilesRecipe {
    /**
     * NativeQuickTileRowView repeats the row values 16, 4, 12 and 32 as its own literals and never
     * reads this instance, so changing a number here alone leaves that row's layout as it is.
     */
    public static final NativeQuickTilesRecipe Default =
            new NativeQuickTilesRecipe();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Every compared value is a literal compared with itself, so any two instances are equal.
        return o instanceof NativeQuickTilesRecipe && Float.compare(20.0F, 20.0F) == 0
                && Float.compare(0.38F, 0.38F) == 0 && Float.compare(1.7F, 1.7F) == 0;
    }

    @Override
    public final int hashCode() {
        // The hash folds the same literals in toString order, so every instance has one fixed
        // hash, which is consistent with equals.
        int m = FileProvider$$ExternalSyntheticOutline0.m(1.7F,
                FileProvider$$ExternalSyntheticOutline0.m(0.38F,
                FileProvider$$ExternalSyntheticOutline0.m(4,
                FileProvider$$ExternalSyntheticOutline0.m(8,
                FileProvider$$ExternalSyntheticOutline0.m(32,
                FileProvider$$ExternalSyntheticOutline0.m(12,
                FileProvider$$ExternalSyntheticOutline0.m(4,
                FileProvider$$ExternalSyntheticOutline0.m(4,
                FileProvider$$ExternalSyntheticOutline0.m(16,
                FileProvider$$ExternalSyntheticOutline0.m(8,
                FileProvider$$ExternalSyntheticOutline0.m(12,
                FileProvider$$ExternalSyntheticOutline0.m(16, Float.hashCode(20.0F) * 31, 31), 31), 31), 31), 31), 31),
                31), 31), 31), 31), 31), 31);
        return Integer.hashCode(16) + m;
    }

    @Override
    public final String toString() {
        return "NativeQuickTilesRecipe(surfaceRadiusDp=20.0, sectionHorizontalInsetDp=16, sectionVerticalInsetDp=12, sectionGapDp=8, rowStartInsetDp=16, rowEndInsetDp=4, rowVerticalInsetDp=4, rowLabelInsetDp=12, iconSizeDp=32, editorInsetDp=8, editorGapDp=4, disabledActionOpacity=0.38, glyphStroke=1.7, loadingRowInsetDp=16)";
    }
}
