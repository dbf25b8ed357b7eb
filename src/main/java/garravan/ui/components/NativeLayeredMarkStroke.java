/*
 * Immutable description of one stroke in a layered mark: its horizontal offset, its opacity and
 * whether it uses the accent color. Equality, hashing and text form cover all three fields.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/** Per-stroke offset, opacity and accent flag of a layered mark. */
public final class NativeLayeredMarkStroke {
    /**
     * Horizontal shift applied to this stroke.
     */
    public final float translationX;
    public final float opacity;
    /**
     * Selects the accent color for this stroke rather than the main one.
     */
    public final boolean accent;

    public NativeLayeredMarkStroke(float translationX, float opacity, boolean accent) {
        this.translationX = translationX;
        this.opacity = opacity;
        this.accent = accent;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeLayeredMarkStroke)) return false;
        NativeLayeredMarkStroke that = (NativeLayeredMarkStroke) other;
        // Float.compare makes NaN equal to itself and separates 0.0 from -0.0, in step with
        // Float.hashCode.
        return Float.compare(translationX, that.translationX) == 0
                && Float.compare(opacity, that.opacity) == 0
                && accent == that.accent;
    }

    @Override
    public final int hashCode() {
        // Starts from translationX times 31, folds in opacity through the helper, then adds the
        // hash of accent.
        int result = Float.hashCode(translationX) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(opacity, result, 31);
        return Boolean.hashCode(accent) + result;
    }

    @Override
    public final String toString() {
        // Shows translationX, opacity and accent in that order.
        return FileProvider$$ExternalSyntheticOutline0.m(FileProvider$$ExternalSyntheticOutline0.m("NativeLayeredMarkStroke(translationX=",
                translationX, ", opacity=", opacity, ", accent="), accent, ")");
    }
}
