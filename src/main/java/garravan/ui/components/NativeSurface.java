/*
 * Abstract frame layout for painted surfaces that subclasses restyle, tune through
 * setNoiseIntensity, and report as a packed long text surface.
 */
package garravan.ui.components;

import android.content.Context;
import android.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;

public abstract class NativeSurface extends FrameLayout {
    protected NativeSurface(Context context) { super(context); }

    public abstract void applyStyle(final @NotNull NativeSurfaceStyle style);

    public abstract long getPaintedTextSurface();

    public abstract void setNoiseIntensity(final float intensity);
}
