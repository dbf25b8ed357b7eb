/*
 * Stateless value whose measurements exist only in its hash and string: a 46dp size, a 23dp glyph,
 * a 15dp radius and 0.38 disabled alpha.
 */
package garravan.ui.components;

/** Shared toolbar action measurements. */
public final class NativeToolbarActionStyle {
    @Override
    public final boolean equals(final Object other) {
        return this == other || other instanceof NativeToolbarActionStyle;
    }

    @Override
    public final int hashCode() {
        // All instances are equal, so the hash is one fixed value folded from the same four
        // constants.
        int result = Float.hashCode(46.0f);
        result = 31 * result + Float.hashCode(23.0f);
        result = 31 * result + Float.hashCode(15.0f);
        result = 31 * result + Float.hashCode(0.38f);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeToolbarActionStyle(sizeDp=46.0, glyphDp=23.0, radiusDp=15.0, disabledAlpha=0.38)";
    }
}
