/*
 * Plain mutable fields for an alpha value animating toward a target across frames.
 */
package app.garravan.reverb.nativeui;

public final class RowStateAlpha {
    public float target;
    public long startFrame;
    public long lastFrame;
    public long durationNanos;
    public float initial;
    public float value;
    public boolean running;
}
