/*
 * Value pair of lower and upper floats with data-class equality, hashing and printing.
 */
package app.garravan.reverb;

public final class NativePagerSnapBounds {
    public final float lower;
    public final float upper;

    public NativePagerSnapBounds(float lower, float upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativePagerSnapBounds)) {
            return false;
        }
        NativePagerSnapBounds nativePagerSnapBounds = (NativePagerSnapBounds) obj;
        // Float.compare makes NaN equal NaN and 0.0 differ from -0.0, unlike the == operator.
        return Float.compare(this.lower, nativePagerSnapBounds.lower) == 0 && Float.compare(this.upper, nativePagerSnapBounds.upper) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.upper) + (Float.hashCode(this.lower) * 31);
    }

    public final String toString() {
        return "NativePagerSnapBounds(lower=" + this.lower + ", upper=" + this.upper + ")";
    }
}
