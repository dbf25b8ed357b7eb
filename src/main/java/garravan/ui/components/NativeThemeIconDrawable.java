/*
 * Concrete cached-path icon that passes size, tint, fill mode and both callbacks unchanged to
 * CachedPathIconDrawable and adds no behavior of its own.
 */
package garravan.ui.components;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class NativeThemeIconDrawable extends CachedPathIconDrawable {
    public NativeThemeIconDrawable(final float sizeDp, final int tint, final boolean fillPath, final @NotNull NativePlaybackGlyphLambda lambda, final @NotNull Function0<Object> function0) {
        super(sizeDp, tint, fillPath, lambda, function0);
    }
}
