/*
 * Immutable pair of lower and upper float bounds, with value equality and hashing.
 */
package garravan.ui.reverb.onboarding;

/** Lower and upper snap bounds of a pager page. */
public final class NativePagerSnapBounds {
    public final float lower;
    public final float upper;

    public NativePagerSnapBounds(float lower, float upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativePagerSnapBounds)) {
            return false;
        }
        NativePagerSnapBounds that = (NativePagerSnapBounds) other;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return Float.compare(this.lower, that.lower) == 0 && Float.compare(this.upper, that.upper) == 0;
    }

    public final int hashCode() {
        // Hash is lower's hash times 31 plus upper's, matching the order used in equals.
        return Float.hashCode(this.upper) + (Float.hashCode(this.lower) * 31);
    }

    public final String toString() {
        StringBuilder append = new StringBuilder("NativePagerSnapBounds(lower=").append(this.lower).append(", upper=");
        append.append(this.upper).append(')');
        return append.toString();
    }
}
