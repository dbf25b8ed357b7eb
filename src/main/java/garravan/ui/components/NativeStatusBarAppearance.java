/*
 * Describes a status-bar background as a surface color plus a grain intensity. createProtection
 * turns it into a NativeStatusBarProtection backed by a NoiseDrawable with a fixed seed of 23063,
 * starting with no insets and keeping a link back to this appearance. Equality uses only surface
 * and grain, while the seed and darkIcons=false appear as constants in the hash and the string
 * form.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;
import androidx.core.graphics.Insets;

import garravan.ui.graphics.NoiseDrawable;

public final class NativeStatusBarAppearance {
    public final int surface;
    public final float backgroundGrain;

    /**
     * The grain comes first and the color second, the reverse of the field order.
     */
    public NativeStatusBarAppearance(float backgroundGrain, int surface) {
        this.surface = surface;
        this.backgroundGrain = backgroundGrain;
    }

    public final NativeStatusBarProtection createProtection() {
        // The seed is always 23063, so two protections with the same surface draw the same grain
        // pattern.
        NoiseDrawable noiseDrawable = new NoiseDrawable(this.surface, 23063, 1.0f);
        noiseDrawable.setNoiseIntensity(this.backgroundGrain);
        NativeStatusBarProtection protection = new NativeStatusBarProtection(noiseDrawable);
        protection.statusInsets = Insets.NONE;
        protection.appearance = this;
        return protection;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof NativeStatusBarAppearance) && this.surface == ((NativeStatusBarAppearance) obj).surface && Float.compare(this.backgroundGrain, ((NativeStatusBarAppearance) obj).backgroundGrain) == 0;
    }

    public final int hashCode() {
        // The constant seed and false add the same amount to every hash, so objects equal by
        // surface and grain still hash equally.
        return Boolean.hashCode(false) + FileProvider$$ExternalSyntheticOutline0.m(this.backgroundGrain, (Integer.valueOf(23063).hashCode() + (Integer.hashCode(this.surface) * 31)) * 31, 31);
    }

    public final String toString() {
        int i = this.surface;
        Integer num = 23063;
        float f = this.backgroundGrain;
        return "NativeStatusBarAppearance(surface=" + i + ", grainSeed=" + num + ", backgroundGrain=" + f + ", darkIcons=" + false + ")";
    }
}
