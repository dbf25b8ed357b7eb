/*
 * Recipe for an outlined text field that holds the typography and a text style made from its
 * default style and the BODY_SMALL role. Its other dimensions are fixed constants, reported by
 * toString. Equality therefore depends only on which typography instance was passed in.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import garravan.ui.text.NativeTypography;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.TextStyle;

public final class NativeOutlinedFieldRecipe {
    public final NativeTypography typography;
    public final TextStyle textStyle;

    public NativeOutlinedFieldRecipe(NativeTypography typography) {
        // Throws NullPointerException for a null typography before any field is set.
        typography.getClass();
        this.typography = typography;
        TextStyle style = typography.getDefaultTextStyle();
        // Merge is called on the default style object itself, and the style it returns is
        // stored.
        style = style.merge(typography.get(NativeTypographyRole.BODY_SMALL));
        this.textStyle = style;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeOutlinedFieldRecipe)) {
            return false;
        }
        NativeOutlinedFieldRecipe nativeOutlinedFieldRecipe = (NativeOutlinedFieldRecipe) other;
        // Only the typography reference can differ between instances, because the float
        // comparisons are all between constants.
        return this.typography == nativeOutlinedFieldRecipe.typography && Float.compare(16.0f, 16.0f) == 0 && Float.compare(24.0f, 24.0f) == 0 && Float.compare(56.0f, 56.0f) == 0 && Float.compare(4.0f, 4.0f) == 0 && Float.compare(16.0f, 16.0f) == 0 && Float.compare(4.0f, 4.0f) == 0 && Float.compare(1.0f, 1.0f) == 0 && Float.compare(2.0f, 2.0f) == 0 && Float.compare(0.4f, 0.4f) == 0;
    }

    public final int hashCode() {
        // Starts from the typography hash and folds in the constant dimensions, so instances that
        // equals treats as equal get the same hash.
        return Float.hashCode(0.4f) + FileProvider$$ExternalSyntheticOutline0.m(2.0f, FileProvider$$ExternalSyntheticOutline0.m(1.0f, FileProvider$$ExternalSyntheticOutline0.m(4.0f, FileProvider$$ExternalSyntheticOutline0.m(16.0f, FileProvider$$ExternalSyntheticOutline0.m(4.0f, FileProvider$$ExternalSyntheticOutline0.m(56.0f, FileProvider$$ExternalSyntheticOutline0.m(24.0f, FileProvider$$ExternalSyntheticOutline0.m(16.0f, this.typography.hashCode() * 31, 31), 31), 31), 31), 31), 31), 31), 31);
    }

    public final String toString() {
        return "NativeOutlinedFieldRecipe(typography=" + this.typography + ", paddingDp=16.0, minimumTextHeightDp=24.0, minimumFieldHeightDp=56.0, supportingPaddingDp=4.0, minimumSupportingHeightDp=16.0, cornerRadiusDp=4.0, strokeDp=1.0, focusedStrokeDp=2.0, selectionOpacity=0.4)";
    }
}
