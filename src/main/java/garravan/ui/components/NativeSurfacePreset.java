/*
 * Grain levels for a surface preset; border width and color default to null, so a preset must opt
 * in to a border.
 */
package garravan.ui.components;

import org.jetbrains.annotations.Nullable;

public interface NativeSurfacePreset {
    float getBackgroundGrain();

    float getForegroundGrain();

    default @Nullable Float getBorderWidthDp() { return null; }

    default @Nullable Integer getBorderColor() { return null; }
}
