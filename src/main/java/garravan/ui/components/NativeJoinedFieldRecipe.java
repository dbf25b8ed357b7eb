/*
 * Immutable style recipe that pairs a constant corner radius of 23 dp, visible only in toString,
 * with a labeled text field style, and provides a shared Default instance.
 */
package garravan.ui.components;

public final class NativeJoinedFieldRecipe {
    public NativeJoinedFieldRecipe() {
        fieldStyle = new NativeLabeledTextFieldStyle();
    }

    public static final NativeJoinedFieldRecipe Default = new NativeJoinedFieldRecipe();

    public final NativeLabeledTextFieldStyle fieldStyle;

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeJoinedFieldRecipe)) return false;
        NativeJoinedFieldRecipe that = (NativeJoinedFieldRecipe) other;
        // The radius is a constant compared with itself, so equality rests entirely on fieldStyle.
        return Float.compare(23.0f, 23.0f) == 0
                && this.fieldStyle.equals(that.fieldStyle);
    }

    public final int hashCode() {
        // Mixes the constant radius hash with fieldStyle's hash, which stays consistent with
        // equals.
        return this.fieldStyle.hashCode() + (Float.hashCode(23.0f) * 31);
    }

    public final String toString() {
        return "NativeJoinedFieldRecipe(cornerRadiusDp=23.0, fieldStyle=" + this.fieldStyle + ")";
    }
}
