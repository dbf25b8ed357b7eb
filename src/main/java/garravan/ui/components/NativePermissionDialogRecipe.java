/*
 * Describes a fixed layout recipe for a permission dialog. The class has no fields, and every
 * dimension, gap, seed and theme value is a literal, so equals, hashCode and toString all work
 * from the same constants rather than from instance state.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativePermissionDialogRecipe {

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativePermissionDialogRecipe)) {
            return false;
        }
        // Each comparison pits a constant against itself, so this always yields true and any two
        // instances are equal, which agrees with the constant hash below.
        return Float.compare(28.0f, 28.0f) == 0 && Float.compare(12.0f, 12.0f) == 0 && Float.compare(4.0f, 4.0f) == 0 && Integer.valueOf(0).equals(0);
    }

    public final int hashCode() {
        // Folds the literal dimensions into a running hash by repeated multiply-by-31 combining,
        // starting from the hash of 360; since no input varies, every instance gets the same
        // value.
        int hashCombine = FileProvider$$ExternalSyntheticOutline0.m(56, FileProvider$$ExternalSyntheticOutline0.m(4.0f, FileProvider$$ExternalSyntheticOutline0.m(12.0f, FileProvider$$ExternalSyntheticOutline0.m(4, FileProvider$$ExternalSyntheticOutline0.m(16, FileProvider$$ExternalSyntheticOutline0.m(20, FileProvider$$ExternalSyntheticOutline0.m(12, FileProvider$$ExternalSyntheticOutline0.m(40, FileProvider$$ExternalSyntheticOutline0.m(28.0f, FileProvider$$ExternalSyntheticOutline0.m(24, FileProvider$$ExternalSyntheticOutline0.m(24, Integer.hashCode(360) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31);
        return FileProvider$$ExternalSyntheticOutline0.m(android.R.style.Theme_Material_Dialog_NoActionBar, (Integer.valueOf(0).hashCode() + hashCombine) * 31, 961);
    }

    public final String toString() {
        // Reports the same constants that equals and hashCode use, with the seed printed as 0 and
        // the two window settings as null.
        return "NativePermissionDialogRecipe(maxWidthDp=360, windowInsetDp=24, contentInsetDp=24, cornerRadiusDp=28.0, iconSizeDp=40, identityGapDp=12, requestGapDp=20, scopeGapDp=16, actionGapDp=4, actionRadiusDp=12.0, actionSeamRadiusDp=4.0, actionMinimumHeightDp=56, noiseSeed=" + Integer.valueOf(0) + ", windowTheme=16974376, dimAmount=null, windowAnimations=null)";
    }

    public NativePermissionDialogRecipe() {
    }
}
