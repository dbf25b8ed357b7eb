/*
 * Fixed style for a pending save: a 2.5dp spinner stroke and an overlay alpha byte of 34. All
 * instances are equal.
 */
package garravan.ui.components;

public final class NativePendingSaveProgressStyle {

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof NativePendingSaveProgressStyle) && Float.compare(2.5f, 2.5f) == 0;
    }

    public final int hashCode() {
        // Built only from the two constants, so every instance gives the same hash, which agrees
        // with equals.
        return Integer.hashCode(34) + (Float.hashCode(2.5f) * 31);
    }

    public final String toString() {
        return "NativePendingSaveProgressStyle(spinnerStrokeDp=2.5, overlayAlphaByte=34)";
    }
}
