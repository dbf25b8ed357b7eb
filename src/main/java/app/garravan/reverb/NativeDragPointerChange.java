/*
 * Holds one pointer's state within a dispatched event: its current and previous position and press
 * state, time, type, history, and a consumption object. The getters derive press transitions and
 * movement without changing anything. consume sets the flag on the consumption object, so every
 * holder of that same object sees the change as consumed.
 */
package app.garravan.reverb;

import java.util.List;

import garravan.ui.geometry.Offset;

public final class NativeDragPointerChange {

    public final long id;

    public final long position;

    public final boolean pressed;

    public final boolean previouslyPressed;

    public final long previousPosition;

    public final List history;

    public final long timeMillis;

    public final long originalPosition;

    public final int type;

    public final NativePointerConsumption consumption;

    public final void consume() {
        consumption.consumed = true;
    }

    public final boolean getChangedToDown() {
        // True only on the event where the pointer goes from released to pressed. The flag is
        // false again on the next event, while the pointer stays held.
        return (pressed) && (!previouslyPressed);
    }

    public final boolean getChangedToUp() {
        return (!pressed) && (previouslyPressed);
    }

    public NativeDragPointerChange(long id, long timeMillis, long position, long previousPosition, boolean pressed, boolean previouslyPressed, int type, long originalPosition, List history, NativePointerConsumption consumption) {
        this.id = id;
        this.timeMillis = timeMillis;
        this.position = position;
        this.previousPosition = previousPosition;
        this.pressed = pressed;
        this.previouslyPressed = previouslyPressed;
        this.type = type;
        this.originalPosition = originalPosition;
        this.history = history;
        this.consumption = consumption;
    }

    /**
     * The movement since the previous event: position minus previousPosition, both held as packed
     * Offset longs.
     */
    public final long getDelta_d4jUCHQ() {
        return Offset.minus_hQBYu9c(position, previousPosition);
    }
}
