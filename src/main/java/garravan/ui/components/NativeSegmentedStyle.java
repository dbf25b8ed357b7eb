/*
 * Fixes the segmented selector's look: a choice style built once in the constructor, plus a
 * surface radius of 30 dp and an inset of 4 dp that exist only as constants. The constructor
 * checks these stay finite, and equality and hashing vary only with choiceStyle.
 */
package garravan.ui.components;

/** Options and styling for the Android segmented selector. */
public final class NativeSegmentedStyle {
    /** Shared default instance. */
    public static final NativeSegmentedStyle Default = new NativeSegmentedStyle();
    public final NativeChoiceStyle choiceStyle;

    public NativeSegmentedStyle() {
        NativeTextStyle labelStyle = new NativeTextStyle(14.0f, 20.0f, 400, 0.0f, null, Boolean.FALSE, "sans-serif", null, false);
        this.choiceStyle = new NativeChoiceStyle(22.0f, 34.0f, 14.0f, 12.0f, 0.0f, false, 16.0f, 6.0f, false, true,
            0.0f, 0.0f, null, null, Boolean.FALSE, null, NativeChoiceOutlineRole.ACCENT, labelStyle, null, null,
            NativeTextRole.CONTENT, NativeTextRole.ON_ACCENT, NativeTextRole.CONTENT, NativeTextRole.ON_ACCENT,
            false, null, null, 18.0f, true, NativeChoiceLabelWidth.GlyphMinimum, null);
        // abs(x) <= Float.MAX_VALUE is false for NaN and infinities, so these checks reject
        // non-finite values; the two constants always pass.
        if (!(Math.abs(30.0f) <= 3.4028235E38f)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(Math.abs(4.0f) <= 3.4028235E38f)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The surface height (choice height plus both insets) must stay finite.
        if (!(Math.abs(8.0f + choiceStyle.getMinHeightDp()) <= 3.4028235E38f)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override public final String toString() { return "NativeSegmentedStyle(" +
        "surfaceRadiusDp=30.0, " +
        "insetDp=4.0, " +
        "choiceStyle=" + choiceStyle + ')'; }
    @Override public final int hashCode() {
        int result = Float.hashCode(30.0f);
        result = 31 * result + Float.hashCode(4.0f);
        result = 31 * result + choiceStyle.hashCode();
        return result;
    }
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeSegmentedStyle)) return false;
        // Radius and inset are the same on every instance, so these two checks always pass and
        // equality rests on choiceStyle.
        if (Float.compare(30.0f, 30.0f) != 0) return false;
        if (Float.compare(4.0f, 4.0f) != 0) return false;
        if (!choiceStyle.equals(((NativeSegmentedStyle) other).choiceStyle)) return false;
        return true;
    }
}
