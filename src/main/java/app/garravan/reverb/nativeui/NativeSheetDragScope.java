/*
 * Single-method callback receiving a new offset together with the last known velocity.
 */
package app.garravan.reverb.nativeui;

public interface NativeSheetDragScope {
    void dragTo(float newOffset, float lastKnownVelocity);
}
