/*
 * Immutable typography settings in sp units plus weight, family, alignment and a trim flag,
 * compared and hashed by value. The constructor takes family, alignment and trim only from bits of
 * defaultsMask, and letter spacing partly so, rather than from arguments, so callers pick among
 * fixed values by setting bits.
 */
package garravan.ui.text;

public final class NativeTypographyMetrics {
    public final float fontSizeSp;
    public final float lineHeightSp;
    public final short fontWeight;
    public final float letterSpacingSp;
    public final NativeTypographyFontFamily fontFamily;
    public final NativeTypographyLineHeightAlignment lineHeightAlignment;
    public final boolean trimLineHeightEdges;

    public NativeTypographyMetrics(
            float fontSizeSp,
            float lineHeightSp,
            int fontWeight,
            float letterSpacingSp,
            int defaultsMask
    ) {
        // Mirror Kotlin default parameter values.
        var resolvedFontFamily = (defaultsMask & (1 << 4)) != 0
                ? NativeTypographyFontFamily.DEFAULT
                : NativeTypographyFontFamily.SANS_SERIF;
        // Bit 5 set gives PROPORTIONAL and clear gives CENTER, just as bit 4 picks DEFAULT over
        // SANS_SERIF; with mask 0 the result is SANS_SERIF and CENTER.
        var resolvedAlignment = (defaultsMask & (1 << 5)) != 0
                ? NativeTypographyLineHeightAlignment.PROPORTIONAL
                : NativeTypographyLineHeightAlignment.CENTER;
        // Bit 3 zeroes letter spacing and ignores the argument; bit 6 alone turns trimming on, and
        // bits 0 to 2 are never read. Example: mask 0x78 sets bits 3 to 6, giving DEFAULT,
        // PROPORTIONAL, spacing 0 and trimming on.
        var resolvedLetterSpacingSp = (defaultsMask & (1 << 3)) != 0 ? 0.0f : letterSpacingSp;
        var resolvedTrimLineHeightEdges = (defaultsMask & (1 << 6)) != 0;

        this.fontSizeSp = fontSizeSp;
        this.lineHeightSp = lineHeightSp;
        // The int weight is narrowed to short: values from -32768 to 32767 stay the same, while
        // 70000 becomes 4464.
        this.fontWeight = (short) fontWeight;
        this.letterSpacingSp = resolvedLetterSpacingSp;
        this.fontFamily = resolvedFontFamily;
        this.lineHeightAlignment = resolvedAlignment;
        this.trimLineHeightEdges = resolvedTrimLineHeightEdges;
    }

    /**
     * Float.compare makes NaN equal to NaN and 0.0f differ from -0.0f, which keeps equals
     * consistent with Float.hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeTypographyMetrics)) return false;

        NativeTypographyMetrics that = (NativeTypographyMetrics) o;
        return Float.compare(this.fontSizeSp, that.fontSizeSp) == 0
                && Float.compare(this.lineHeightSp, that.lineHeightSp) == 0
                && this.fontWeight == that.fontWeight
                && Float.compare(this.letterSpacingSp, that.letterSpacingSp) == 0
                && this.fontFamily == that.fontFamily
                && this.lineHeightAlignment == that.lineHeightAlignment
                && this.trimLineHeightEdges == that.trimLineHeightEdges;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(fontSizeSp);
        result = 31 * result + Float.hashCode(lineHeightSp);
        result = 31 * result + Integer.hashCode(fontWeight);
        result = 31 * result + Float.hashCode(letterSpacingSp);
        result = 31 * result + fontFamily.hashCode();
        result = 31 * result + lineHeightAlignment.hashCode();
        result = 31 * result + Boolean.hashCode(trimLineHeightEdges);
        // A constant term for an italic flag that is always false, matching the italic=false that
        // toString prints; it shifts the hash but never tells instances apart.
        result = 31 * result + Boolean.hashCode(false);
        return result;
    }

    @Override
    public String toString() {
        return "NativeTypographyMetrics(" +
                "fontSizeSp=" + fontSizeSp +
                ", lineHeightSp=" + lineHeightSp +
                ", fontWeight=" + fontWeight +
                ", letterSpacingSp=" + letterSpacingSp +
                ", fontFamily=" + fontFamily +
                ", lineHeightAlignment=" + lineHeightAlignment +
                ", trimLineHeightEdges=" + trimLineHeightEdges +
                ", italic=" + false +
                ")";
    }
}
