/*
 * Describes the retention section's spacing as fixed constants: an instance carries no fields, and
 * the values appear only in its text form and hash. Because every instance is identical, equality
 * is by type alone and all instances share one hash code.
 */
package garravan.ui.components;

/** Fixed spacing values for the retention section. */
public final class NativeRetentionSectionLayout {
    public NativeRetentionSectionLayout() {}
    @Override public final String toString() {
        return "NativeRetentionSectionLayout(" +
            "sideInsetDp=16, " +
            "inlineGapDp=0, " +
            "stackedGapDp=8, " +
            "preferredInlineWidthDp=126, " +
            "bodyGapDp=14, " +
            "trailingInsetDp=12)";
    }
    @Override public final int hashCode() {
        int result = Integer.hashCode(16);
        result = 31 * result + Integer.hashCode(0);
        result = 31 * result + Integer.hashCode(8);
        result = 31 * result + Integer.hashCode(126);
        result = 31 * result + Integer.hashCode(14);
        result = 31 * result + Integer.hashCode(12);
        return result;
    }
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeRetentionSectionLayout)) return false;
        // There is no state to compare, so any other instance of this type is equal.
        return true;
    }
}
