/*
 * Value wrapper around an int mask; two decorations are equal exactly when their masks match.
 */
package garravan.ui.text.style;

public final class TextDecoration {
    public final int mask;

    public TextDecoration(int mask) {
        super();
        this.mask = mask;
    }

    @Override
    public boolean equals(Object other) {
        if(!(other instanceof TextDecoration)) {
            return false;
        }

        // Compares only the mask, so any two instances with the same value are interchangeable.
        return this.mask == ((TextDecoration)other).mask;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.mask);
    }

    @Override
    public String toString() {
        return "TextDecoration(mask=" + this.mask + ')';
    }
}
