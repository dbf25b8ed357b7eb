/*
 * Stateless backdrop style with one shared instance, Default, that creates and refreshes a page
 * NativeBackdropBinding from a color scheme's background color and grain.
 */
package garravan.ui.components;

import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;

public final class NativeBackdropStyle {
    public static final NativeBackdropStyle Default = new NativeBackdropStyle();

    /**
     * Creates a binding on parent with 0 as its first value and invalidateContrast passed through;
     * bindPage later re-applies a scheme's colors to it with the same 0.
     */
    public final NativeBackdropBinding attachPage(ViewGroup parent, NativeColorScheme colorScheme, Function0 invalidateContrast) {
        colorScheme.getClass();
        return new NativeBackdropBinding(parent, 0, colorScheme.background, colorScheme.getBackgroundGrain(), invalidateContrast);
    }

    public final void bindPage(NativeBackdropBinding backdropBinding, NativeColorScheme colorScheme) {
        backdropBinding.getClass();
        colorScheme.getClass();
        backdropBinding.bind(0, colorScheme.background, colorScheme.getBackgroundGrain());
    }

    /**
     * Equality, hash and text use only fixed values, so every instance equals every other and they
     * all hash alike.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        Integer seed = 0;
        if (!(obj instanceof NativeBackdropStyle) || !seed.equals(seed) || !seed.equals(seed)) {
            return false;
        }
        return Float.compare(0.32f, 0.32f) == 0;
    }

    @Override
    public final int hashCode() {
        Integer seed = 0;
        int result = seed.hashCode() * 31;
        result = (seed.hashCode() + result) * 31;
        return Float.hashCode(0.32f) + result;
    }

    @Override
    public final String toString() {
        Integer seed = 0;
        return "NativeBackdropStyle(pageGrainSeed=" + seed + ", windowGrainSeed=" + seed + ", panelScrimAlpha=0.32)";
    }
}
