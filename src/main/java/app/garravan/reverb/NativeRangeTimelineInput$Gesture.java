/*
 * Base state and teardown shared by the waveform and endpoint gestures. Subclasses do the gesture
 * work in begin, move and normalFinish. finish, cancel and failed reset the shared fields and
 * decide whether normalFinish runs. Each teardown reads owned and then clears it, so a second
 * teardown finds owned null and skips normalFinish.
 */
package app.garravan.reverb;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public abstract class NativeRangeTimelineInput$Gesture {
    public final NativeRangeTimelineInput owner;
    /**
     * Must be set before begin or move, each of which returns false when it is null; every
     * teardown method sets it back to null.
     */
    public RangeInputGesture owned;
    public long pointerId;
    public boolean awaitingAllUp;
    /**
     * Set by begin once setup is done; cancel and failed run normalFinish only when it is true.
     */
    public boolean insideFinally;

    public NativeRangeTimelineInput$Gesture(NativeRangeTimelineInput nativeRangeTimelineInput) {
        this.owner = nativeRangeTimelineInput;
        // Long.MIN_VALUE marks "no tracked pointer".
        this.pointerId = Long.MIN_VALUE;
    }

    /**
     * The base gesture and EndpointGesture return false; WaveformGesture overrides this to return
     * true.
     */
    public boolean getRequiresUnconsumedDown() {
        return false;
    }

    public abstract boolean begin(NativeDragPointerChange change);

    public abstract void normalFinish();

    public abstract boolean move(NativeDragPointerChange change);

    public final void finish(boolean completed, NativeDragPointerEvent event) {
        RangeInputGesture rangeInputGesture = this.owned;
        this.owned = null;
        this.pointerId = Long.MIN_VALUE;
        this.insideFinally = false;
        // normalFinish runs only for a completed gesture whose RangeInputGesture still admits, and
        // terminal is set before it runs.
        if (completed && rangeInputGesture != null && rangeInputGesture.admit()) {
            rangeInputGesture.terminal = true;
            normalFinish();
        }
        // Wait for all pointers to lift if any is still pressed.
        ArrayList changes = event.changes;
        boolean anyPressed = false;
        for (int i = 0; i < changes.size(); i++) {
            if (((NativeDragPointerChange) changes.get(i)).pressed) {
                anyPressed = true;
                break;
            }
        }
        // For example, if one of two fingers lifts and the other is still pressed, awaitingAllUp
        // becomes true.
        this.awaitingAllUp = anyPressed;
    }

    public final void cancel() {
        RangeInputGesture rangeInputGesture = this.owned;
        // The flag is captured before the reset below, which clears it.
        boolean z = this.insideFinally;
        this.owned = null;
        this.pointerId = Long.MIN_VALUE;
        this.awaitingAllUp = false;
        this.insideFinally = false;
        if (z) {
            if (rangeInputGesture != null) {
                // cancel always cancels the RangeInputGesture before the admit check, so
                // normalFinish runs only if admission survives that cancel.
                rangeInputGesture.cancel();
            }
            if (rangeInputGesture != null && rangeInputGesture.admit()) {
                rangeInputGesture.terminal = true;
                normalFinish();
            }
        }
    }

    public final void failed(Throwable th) {
        RangeInputGesture rangeInputGesture = this.owned;
        boolean z = this.insideFinally;
        this.owned = null;
        this.pointerId = Long.MIN_VALUE;
        // Unlike cancel, this leaves awaitingAllUp unchanged.
        this.insideFinally = false;
        if (z) {
            // Only a CancellationException cancels the RangeInputGesture; any other failure goes
            // straight to the admit check.
            if ((th instanceof CancellationException) && rangeInputGesture != null) {
                rangeInputGesture.cancel();
            }
            if (rangeInputGesture != null && rangeInputGesture.admit()) {
                rangeInputGesture.terminal = true;
                normalFinish();
            }
        }
    }
}
