/*
 * Immutable value type for text styling, in which a bit mask chooses between defaults and fixed
 * alternatives for some properties. equals, hashCode and toString cover the same seven fields, and
 * italic is fixed to false.
 */
package app.garravan.reverb.nativeui;

public final class ReverbTextStyle {
    public final float fontSizeSp;
    public final float lineHeightSp;
    public final short fontWeight;
    public final float letterSpacingSp;
    public final ReverbFontFamily fontFamily;
    public final ReverbLineHeightAlignment lineHeightAlignment;
    public final boolean trimLineHeightEdges;

    public ReverbTextStyle(float fontSizeSp, float lineHeightSp, int fontWeight,
                           float letterSpacingSp, int defaults) {
        // A set bit in defaults picks the default of the matching property; otherwise the fixed alternative applies.
        this.fontSizeSp = fontSizeSp;
        this.lineHeightSp = lineHeightSp;
        // The weight is narrowed to a short, so values outside its range wrap.
        this.fontWeight = (short) fontWeight;
        // Only bits 0x8, 0x10, 0x20 and 0x40 are read, and font size and line height are taken as
        // passed. Example: defaults 0x18 gives letter spacing 0, family DEFAULT, alignment CENTER
        // and no edge trimming.
        this.letterSpacingSp = (defaults & 0x8) != 0 ? 0f : letterSpacingSp;
        this.fontFamily = (defaults & 0x10) != 0 ? ReverbFontFamily.DEFAULT : ReverbFontFamily.SANS_SERIF;
        this.lineHeightAlignment = (defaults & 0x20) != 0 ? ReverbLineHeightAlignment.PROPORTIONAL
                : ReverbLineHeightAlignment.CENTER;
        this.trimLineHeightEdges = (defaults & 0x40) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReverbTextStyle)) {
            return false;
        }
        ReverbTextStyle other = (ReverbTextStyle) o;
        // Float.compare counts NaN equal to NaN and 0.0 different from -0.0, matching
        // Float.hashCode so that equal styles hash alike.
        return Float.compare(fontSizeSp, other.fontSizeSp) == 0
                && Float.compare(lineHeightSp, other.lineHeightSp) == 0
                && fontWeight == other.fontWeight
                && Float.compare(letterSpacingSp, other.letterSpacingSp) == 0
                && fontFamily == other.fontFamily
                && lineHeightAlignment == other.lineHeightAlignment
                && trimLineHeightEdges == other.trimLineHeightEdges;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31 in the same order that equals checks them.
        int result = Float.hashCode(fontSizeSp);
        result = result * 31 + Float.hashCode(lineHeightSp);
        result = result * 31 + Short.hashCode(fontWeight);
        result = result * 31 + Float.hashCode(letterSpacingSp);
        result = result * 31 + fontFamily.hashCode();
        result = result * 31 + lineHeightAlignment.hashCode();
        result = result * 31 + Boolean.hashCode(trimLineHeightEdges);
        // Text is never italic.
        result = result * 31 + Boolean.hashCode(false);
        return result;
    }

    @Override
    public String toString() {
        return "ReverbTextStyle(fontSizeSp=" + fontSizeSp + ", lineHeightSp=" + lineHeightSp
                + ", fontWeight=" + fontWeight + ", letterSpacingSp=" + letterSpacingSp
                + ", fontFamily=" + fontFamily + ", lineHeightAlignment=" + lineHeightAlignment
                + ", trimLineHeightEdges=" + trimLineHeightEdges + ", italic=false)";
    }
}
