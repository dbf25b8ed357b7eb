/*
 * Reports whether a point at x, y lies within a pointer layer.
 */
package garravan.ui.input.phase;

public interface NativePointerLayerShape {
    boolean containsPointerLayer(float x, float y);
}
