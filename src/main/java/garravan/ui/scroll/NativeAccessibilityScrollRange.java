/*
 * Immutable pair of a scroll value and its maximum, with value-based equality, hashing and a
 * readable string form.
 */
package garravan.ui.scroll;

public final class NativeAccessibilityScrollRange {
    public final float maximum;
    public final float value;

    /**
     * Arguments come as (value, maximum), the reverse of the field declaration order.
     */
    public NativeAccessibilityScrollRange(float value, float maximum) {
        this.value = value;
        this.maximum = maximum;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeAccessibilityScrollRange)) {
            return false;
        }
        NativeAccessibilityScrollRange nativeAccessibilityScrollRange =
                (NativeAccessibilityScrollRange) other;
        // Float.compare makes NaN equal to NaN and tells 0.0f apart from -0.0f. This matches
        // Float.hashCode, so equal ranges always hash alike.
        if (Float.compare(this.value, nativeAccessibilityScrollRange.value) != 0) {
            return false;
        }
        return Float.compare(this.maximum, nativeAccessibilityScrollRange.maximum) == 0;
    }

    @Override
    public final int hashCode() {
        // Example: value 10 and maximum 100 give Float.hashCode(100f) + 31 * Float.hashCode(10f).
        return Float.hashCode(this.maximum) + Float.hashCode(this.value) * 31;
    }

    @Override
    public final String toString() {
        // Value 10 and maximum 100 print as NativeAccessibilityScrollRange(value=10.0,
        // maximum=100.0).
        StringBuilder sb = new StringBuilder("NativeAccessibilityScrollRange(value=");
        sb.append(this.value);
        sb.append(", maximum=");
        sb.append(this.maximum);
        sb.append(')');
        return sb.toString();
    }
}
