/*
 * Stateless style value: every instance equals every other one, and hashCode and toString are
 * built from the same fixed constants, so all instances hash alike.
 */
package garravan.ui.components;

public final class NativeStatusBarStyle {
    @Override
    public final boolean equals(final Object other) {
        return this == other || other instanceof NativeStatusBarStyle;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(false);
        result = 31 * result + Integer.hashCode(23063);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeStatusBarStyle(darkIcons=" + false + ", grainSeed=" + 23063 + ")";
    }
}
