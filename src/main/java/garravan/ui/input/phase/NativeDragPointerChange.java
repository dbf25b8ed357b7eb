/*
 * Holds one pointer's state at a dispatch: current and previous packed positions, current and
 * previous pressed flags, and a type code. consume sets closed on the consumption object, and
 * click nodes read that flag to tell whether the change was taken. The down and up checks compare
 * the two pressed flags.
 */
package garravan.ui.input.phase;

public final class NativeDragPointerChange {
    public final long id;
    public final long timeMillis;
    public final long position;
    public final long previousPosition;
    public final boolean pressed;
    public final boolean previouslyPressed;
    /**
     * Type code; isDown singles out changes whose type is 2.
     */
    public final int type;
    public final long originalPosition;
    public final java.util.List history;
    public final app.garravan.reverb.FlacEncoderFinalizer consumption;
    
    public NativeDragPointerChange(final long id, final long timeMillis, final long position, final long previousPosition, final boolean pressed, final boolean previouslyPressed, final int type, final long originalPosition, final java.util.List history, final app.garravan.reverb.FlacEncoderFinalizer consumption) {
        super();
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
    
    public final void consume() {
        this.consumption.closed = true;
    }
    
    /**
     * A press that began in this change, for example pressed true and previouslyPressed false.
     */
    public final boolean getChangedToDown() {
        return (this.pressed && (!this.previouslyPressed));
    }
    
    /**
     * A release in this change: pressed false and previouslyPressed true.
     */
    public final boolean getChangedToUp() {
        return ((!this.pressed) && this.previouslyPressed);
    }
    
    /**
     * Packed Offset difference of position minus previousPosition.
     */
    public final long getDelta_d4jUCHQ() {
        return garravan.ui.geometry.Offset.minus_hQBYu9c(this.position, this.previousPosition);
    }
}
