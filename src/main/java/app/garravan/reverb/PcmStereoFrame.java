/*
 * Mutable pair of left and right float samples for one frame.
 */
package app.garravan.reverb;

public final class PcmStereoFrame {
    public float left;
    public float right;
}
