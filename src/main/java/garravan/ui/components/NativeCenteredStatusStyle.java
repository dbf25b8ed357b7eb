/*
 * Builds the text style for a centered status message from the default status text and a given
 * typography's font family and weight. The padding is a fixed 32 dp that appears only in equals,
 * hashCode and toString. Equality and hashing therefore depend only on the built text style.
 */
package garravan.ui.components;

import garravan.ui.text.NativeTypography;
import garravan.ui.text.TextStyle;
import garravan.ui.text.font.FontFamily;
import garravan.ui.text.font.FontWeight;

public final class NativeCenteredStatusStyle {

    public final NativeTextStyle text;

    public NativeCenteredStatusStyle(NativeTypography type) {
        NativeTextStyle defaultStatusText = NativeCenteredStatusContentKt.defaultStatusText;
        // type and its defaultTextStyle are both dereferenced, so neither may be null.
        TextStyle textStyle = type.getDefaultTextStyle();
        FontFamily family = textStyle.fontFamily;
        String fontFamily;
        // Take the typography's family and weight, falling back to the default status text
        if (family == null || (fontFamily = family.familyName) == null) {
            fontFamily = defaultStatusText.getFontFamily();
        }
        FontWeight weight = textStyle.fontWeight;
        // A weight of 500 gives cssWeight 500. A missing weight keeps the default's weight.
        int cssWeight = weight != null ? (int) weight.weight : defaultStatusText.getWeight();
        // Every other setting, including size and line height, is copied unchanged from the
        // default. Only family and weight can differ between styles made from different
        // typographies.
        NativeTextStyle nativeTextStyle = new NativeTextStyle(defaultStatusText.getSizeSp(), defaultStatusText.getLineHeightSp(), cssWeight, defaultStatusText.getLetterSpacing(), defaultStatusText.getLetterSpacingSp(), defaultStatusText.getIncludeFontPadding(), fontFamily, defaultStatusText.getLineHeightStyle(), defaultStatusText.getItalic());
        text = nativeTextStyle;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeCenteredStatusStyle)) {
            return false;
        }
        NativeCenteredStatusStyle nativeCenteredStatusStyle = (NativeCenteredStatusStyle) obj;
        if (Float.compare(32.0f, 32.0f) != 0) {
            return false;
        }
        if (!this.text.equals(nativeCenteredStatusStyle.text)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The padding term is constant, so two styles hash alike exactly when their text styles
        // do.
        return this.text.hashCode() + Float.hashCode(32.0f) * 31;
    }

    public final String toString() {
        return "NativeCenteredStatusStyle(paddingDp=32.0, text=" + this.text + ")";
    }

}
