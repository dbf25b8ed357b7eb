/*
 * Immutable set of three color ints for one mark composition, with value equality, hashing and
 * text form over all three fields.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/** Colors for one mark composition. */
public final class NativeLayeredMarkPalette {
    public final int background;
    public final int accent;
    public final int main;

    public NativeLayeredMarkPalette(int background, int accent, int main) {
        this.background = background;
        this.accent = accent;
        this.main = main;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeLayeredMarkPalette)) return false;
        NativeLayeredMarkPalette that = (NativeLayeredMarkPalette) other;
        // Two palettes are equal only when all three color ints match exactly.
        return background == that.background
                && accent == that.accent
                && main == that.main;
    }

    @Override
    public final int hashCode() {
        // Starts from background times 31, folds in accent through the shared helper, then adds
        // main, which keeps the hash consistent with equals.
        int result = Integer.hashCode(background) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(accent, result, 31);
        return Integer.hashCode(main) + result;
    }

    @Override
    public final String toString() {
        // Lists background, accent and main in that order.
        return FileProvider$$ExternalSyntheticOutline0.m("NativeLayeredMarkPalette(background=", background,
                ", accent=", accent, ", main=").append(main).append(")").toString();
    }
}
