/*
 * An immutable triple of colour ints for background, accent and main, with value equality. Two
 * palettes are equal exactly when all three ints match. The hash and the string form use the same
 * three fields in declaration order.
 */
package app.garravan.reverb.nativeui;

public final class ReverbBrandPalette {
    public final int background;
    public final int accent;
    public final int main;

    public ReverbBrandPalette(int background, int accent, int main) {
        this.background = background;
        this.accent = accent;
        this.main = main;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReverbBrandPalette)) {
            return false;
        }
        ReverbBrandPalette reverbBrandPalette = (ReverbBrandPalette)other;
        if (background != reverbBrandPalette.background) {
            return false;
        }
        if (accent != reverbBrandPalette.accent) {
            return false;
        }
        return main == reverbBrandPalette.main;
    }

    public int hashCode() {
        // The three fields are folded together with a multiplier of 31, consistent with equals.
        int result = Integer.hashCode(background);
        result = result * 31 + Integer.hashCode(accent);
        return result * 31 + Integer.hashCode(main);
    }

    public String toString() {
        return "ReverbBrandPalette(background=" + background + ", accent=" + accent + ", main=" + main + ")";
    }
}
