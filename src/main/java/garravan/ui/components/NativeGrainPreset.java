/*
 * Supplies constant grain strengths of 0.22 for the background layer and 0.2 for the foreground
 * layer, as a field-free value type whose instances are all equal.
 */
package garravan.ui.components;

/** Fixed grain strengths for the background and foreground surface layers. */
public final class NativeGrainPreset implements NativeSurfacePreset {

    /** Grain strength of the background layer. */
    @Override
    public final float getBackgroundGrain() {
        return 0.22F;
    }

    /** Grain strength of the foreground layer. */
    @Override
    public final float getForegroundGrain() {
        return 0.2F;
    }

    /** All instances share the same constant values. */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof NativeGrainPreset;
    }

    @Override
    public final int hashCode() {
        // Built from the same two constants returned by the getters, so every instance shares one
        // hash.
        return Float.hashCode(0.22F) * 31 + Float.hashCode(0.2F);
    }

    @Override
    public final String toString() {
        return "NativeGrainPreset(backgroundGrain=0.22, foregroundGrain=0.2)";
    }
}
