/*
 * Records which gesture and key code currently own a range endpoint; clear cancels the gesture
 * before releasing both.
 */
package app.garravan.reverb;

public final class RangeEndpointKeyOwner {
    public RangeInputGesture gesture;
    public Integer keyCode;

    public RangeEndpointKeyOwner() {
    }

    public final void clear() {
        RangeInputGesture rangeInputGesture = this.gesture;
        if (rangeInputGesture != null) {
            rangeInputGesture.cancel();
        }
        this.gesture = null;
        this.keyCode = null;
    }
}
