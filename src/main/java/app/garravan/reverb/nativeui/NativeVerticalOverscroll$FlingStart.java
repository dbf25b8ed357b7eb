/*
 * Holds a remaining fling velocity and an active flag, both fixed at construction.
 */
package app.garravan.reverb.nativeui;

public final class NativeVerticalOverscroll$FlingStart {
    public final boolean active;
    public final float remainingVelocity;

    public NativeVerticalOverscroll$FlingStart(float remainingVelocity, boolean active) {
        this.remainingVelocity = remainingVelocity;
        this.active = active;
    }
}
