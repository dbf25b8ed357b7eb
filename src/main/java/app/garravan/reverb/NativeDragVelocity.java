/*
 * Feeds pointer positions, shifted by a caller-given offset, into separate x and y trackers. Each
 * change's history samples go in before its current position. A press clears earlier samples
 * first. A release adds no position, and it also clears the samples if more than 40 ms have passed
 * since the previous change.
 */
package app.garravan.reverb;

import java.util.List;

import garravan.ui.geometry.Offset;
import garravan.ui.input.pointer.util.VelocityTracker;
import garravan.ui.input.pointer.util.VelocityTracker1D;

public final class NativeDragVelocity {
    public final VelocityTracker tracker;
    /**
     * Time of the last change added; 0 after reset.
     */
    public long lastMoveTime;

    public NativeDragVelocity() {
        this.tracker = new VelocityTracker();
    }

    public final void add_gntWn2w(NativeDragPointerChange change, long offset) {
        VelocityTracker tracker = this.tracker;
        VelocityTracker1D xVelocityTracker1D = tracker.x;
        VelocityTracker1D yVelocityTracker1D = tracker.y;
        long time = change.timeMillis;
        if (change.getChangedToDown()) {
            this.reset();
        }
        if (!change.getChangedToUp()) {
            for (NativePointerHistory position : (List<NativePointerHistory>) change.history) {
                long t = position.timeMillis;
                long pos = Offset.plus_hQBYu9c(position.originalPosition, offset);
                xVelocityTracker1D.addDataPoint(Float.intBitsToFloat((int)(pos >> 32)), t);
                yVelocityTracker1D.addDataPoint(Float.intBitsToFloat((int)(pos & 0xffffffffL)), t);
            }
            long current = Offset.plus_hQBYu9c(change.originalPosition, offset);
            xVelocityTracker1D.addDataPoint(Float.intBitsToFloat((int)(current >> 32)), time);
            yVelocityTracker1D.addDataPoint(Float.intBitsToFloat((int)(current & 0xffffffffL)), time);
        }
        // A release long after the last move carries no fling velocity.
        if (change.getChangedToUp() && ((time - this.lastMoveTime) > 40L)) {
            this.reset();
        }
        // Updated for every change, including releases.
        this.lastMoveTime = time;
    }

    public final void reset() {
        VelocityTracker tracker = this.tracker;
        VelocityTracker1D axisTracker = tracker.x;
        // Clears each axis by zeroing its index and history count.
        axisTracker.index = 0;
        axisTracker.historyCount = 0;
        axisTracker = tracker.y;
        axisTracker.index = 0;
        axisTracker.historyCount = 0;
        this.lastMoveTime = 0L;
    }
}
