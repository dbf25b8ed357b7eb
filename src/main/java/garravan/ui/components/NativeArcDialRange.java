/*
 * Constant bounds and reset point for an arc dial; every instance holds the same values and
 * compares equal.
 */
package garravan.ui.components;

/** Arc dial range: minimum, maximum and reset value. */
public final class NativeArcDialRange {
    /**
     * The range spans 24 units from -6 to 18; the reset value 6 sits exactly midway, since (-6 +
     * 18) / 2 = 6.
     */
    public final float minimum = -6.0f;
    public final float maximum = 18.0f;
    /**
     * Nothing here keeps reset between minimum and maximum; that holds only because of these
     * constants.
     */
    public final float reset = 6.0f;

    /**
     * All three fields use Float.compare, so equality matches the Float.hashCode mixing below.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeArcDialRange)) return false;
        NativeArcDialRange range = (NativeArcDialRange) o;
        if (Float.compare(this.minimum, range.minimum) != 0) return false;
        if (Float.compare(this.maximum, range.maximum) != 0) return false;
        return Float.compare(this.reset, range.reset) == 0;
    }

    @Override public int hashCode() {
        int result = Float.hashCode(this.minimum);
        result = 31 * result + Float.hashCode(this.maximum);
        result = 31 * result + Float.hashCode(this.reset);
        return result;
    }

    @Override public String toString() {
        return "NativeArcDialRange(minimum=" + this.minimum + ", maximum=" + this.maximum + ", reset=" + this.reset + ")";
    }
}
