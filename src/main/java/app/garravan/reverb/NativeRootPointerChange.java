/*
 * Records the state of one pointer within a root pointer frame: ids, time, current and previous
 * screen positions, pressed flags, type, original position and history. All fields are final. The
 * consumption object is the part that changes: it starts unconsumed, and handlers mark it to show
 * the change has been used.
 */
package app.garravan.reverb;

import java.util.List;

public final class NativeRootPointerChange {
    public final int androidPointerId;
    public final NativePointerConsumption consumption;
    public final long id;
    public final long originalPosition;
    public final boolean pressed;
    public final long previousScreenPosition;
    public final boolean previouslyPressed;
    public final long screenPosition;
    public final long timeMillis;
    public final int type;
    /**
     * Stored as passed, not copied, so later changes to the caller's list show here.
     */
    public final List history;

    public NativeRootPointerChange(long id, int androidPointerId, long timeMillis, long screenPosition, long previousScreenPosition, boolean pressed, boolean previouslyPressed, int type, long originalPosition, List history) {
        // Each change gets its own consumption object, so marking one change consumed leaves the
        // others untouched.
        NativePointerConsumption nativePointerConsumption = new NativePointerConsumption();
        nativePointerConsumption.consumed = false;
        this.id = id;
        this.androidPointerId = androidPointerId;
        this.timeMillis = timeMillis;
        this.screenPosition = screenPosition;
        this.previousScreenPosition = previousScreenPosition;
        this.pressed = pressed;
        this.previouslyPressed = previouslyPressed;
        this.type = type;
        this.originalPosition = originalPosition;
        this.history = history;
        this.consumption = nativePointerConsumption;
    }
}
