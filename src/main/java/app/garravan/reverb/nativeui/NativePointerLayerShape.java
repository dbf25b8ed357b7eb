package app.garravan.reverb.nativeui;

public interface NativePointerLayerShape {
    /**
     * True when the point lies inside this layer's shape.
     */
    boolean containsPointerLayer(float x, float y);
}
