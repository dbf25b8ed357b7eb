/*
 * Holds the callbacks and mutable tracking state for one calibration pointer gesture. The
 * callbacks cover starting, tapping, finishing and cancelling a sample, pointer-change notices,
 * and size, slop and long-press inputs. The state covers the down position and time, the tracked
 * pointer id, and flags for ownership, cancellation and waiting. cancelOwned and retire are the
 * exit paths: both clear ownership-related state, and retire also drops the pointer and reports
 * pointerChanged(false).
 */
package app.garravan.reverb.nativeui;

public final class SettingsCalibrationGesture {
    public final SettingsGestureCondition canBegin;

    public final SettingsGestureBegin begin;

    public final SettingsGestureTap tap;

    public final SettingsGestureFinish finish;

    public final SettingsGestureCancel cancelSample;

    public final SettingsGesturePointerChanged pointerChanged;

    public final SettingsGestureWidth width;

    public final SettingsGestureHeight height;

    public final SettingsGestureSlop slop;

    public final SettingsGestureLongPress longPressMillis;

    public long downPosition;

    /**
     * Null means no pointer is being tracked; retire puts it back to null.
     */
    public Long pointer;

    public long downTime;

    public boolean owns;

    public boolean cancelled;

    public boolean awaitAllUp;

    public boolean checkFinal;

    public SettingsCalibrationGesture(
        SettingsGestureCondition canBegin,
        SettingsGestureBegin begin,
        SettingsGestureTap tap,
        SettingsGestureFinish finish,
        SettingsGestureCancel cancelSample,
        SettingsGesturePointerChanged pointerChanged,
        SettingsGestureWidth width,
        SettingsGestureHeight height,
        SettingsGestureSlop slop,
        SettingsGestureLongPress longPressMillis) {
        this.canBegin = canBegin;
        this.begin = begin;
        this.tap = tap;
        this.finish = finish;
        this.cancelSample = cancelSample;
        this.pointerChanged = pointerChanged;
        this.width = width;
        this.height = height;
        this.slop = slop;
        this.longPressMillis = longPressMillis;
        // downPosition starts at zero, and the other state fields keep Java defaults: a null
        // pointer, zero time and false flags.
        this.downPosition = 0L;
    }

    /**
     * Sets cancelled before invoking the callback, and clears owns first, so a re-entrant call
     * from cancelSample returns at once and the callback runs no more than once.
     */
    public final void cancelOwned() {
        if (this.cancelled) return;
        this.cancelled = true;
        if (this.owns) {
            this.owns = false;
            this.cancelSample.invoke();
        }
    }

    /**
     * released separates a normal lift from an abort, and only an abort cancels an owned sample.
     */
    public final void retire(boolean released) {
        if (!released) {
            try {
                this.cancelOwned();
            } finally {
                this.pointer = null;
                this.checkFinal = false;
                this.pointerChanged.invoke(false);
            }
            return;
        }
        this.pointer = null;
        this.checkFinal = false;
        this.pointerChanged.invoke(false);
    }
}
