/*
 * Exposes a painted text surface as a long value.
 */
package garravan.ui.components;

public interface NativeModalPaintedSurface {
    public long getPaintedTextSurface();
}
