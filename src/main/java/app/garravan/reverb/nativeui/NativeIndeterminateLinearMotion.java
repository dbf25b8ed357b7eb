/*
 * Plain state for indeterminate linear motion: an origin time, two head and tail pairs, and the
 * last scale.
 */
package app.garravan.reverb.nativeui;

public final class NativeIndeterminateLinearMotion {
    public long origin;
    public float firstHead;
    public float firstTail;
    public float secondHead;
    public float secondTail;
    public float lastScale;
}
