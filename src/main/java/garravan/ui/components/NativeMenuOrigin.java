/*
 * Immutable float point with value equality, hash and string form.
 */
package garravan.ui.components;

/** A point given by its x and y coordinates. */
public final class NativeMenuOrigin {
    public final float x;
    public final float y;

    public NativeMenuOrigin(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeMenuOrigin)) {
            return false;
        }
        NativeMenuOrigin origin = (NativeMenuOrigin) o;
        // Float.compare makes NaN coordinates equal to each other and separates 0.0f from -0.0f,
        // in line with Float.hashCode.
        if (Float.compare(x, origin.x) != 0) {
            return false;
        }
        return Float.compare(y, origin.y) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(x) * 31;
        return Float.hashCode(y) + result;
    }

    @Override
    public final String toString() {
        return "NativeMenuOrigin(x=" + x + ", y=" + y + ")";
    }
}
