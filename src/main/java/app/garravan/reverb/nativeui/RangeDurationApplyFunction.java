/*
 * Commits one selection-duration value from the wheel to a RangeExportEditorState. It writes the
 * duration only while the current interaction has a target and allows commits. It then reads the
 * resulting start and end. If the selection is longer than the wheel limit, it moves the edited
 * side inward so the span fits. It measures the span with the snapshot's lease duration when a
 * snapshot exists, and with rangeSelectionDurationExactSeconds when it does not. Finally it writes
 * the start and end back.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import app.garravan.reverb.LibraryListItemsKt;
import app.garravan.reverb.MainActivityKt;
import app.garravan.reverb.RangeDurationWheelInteraction;
import app.garravan.reverb.RangeEditValues;
import app.garravan.reverb.RangeExportEditorState;
import app.garravan.reverb.ReverbService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import garravan.ui.reverb.RangeEditTarget;

public final class RangeDurationApplyFunction implements Function1 {
    public final RangeExportEditorState state;
    /**
     * The limit is worked out again from this value on each invoke, rather than stored when the
     * function is built.
     */
    public final double wheelSeconds;

    public RangeDurationApplyFunction(RangeExportEditorState rangeExportEditorState, double wheelSeconds) {
        this.state = rangeExportEditorState;
        this.wheelSeconds = wheelSeconds;
    }

    @Override
    public final Object invoke(Object obj) {
        float floatValue = ((Float) obj).floatValue();
        RangeExportEditorState rangeExportEditorState = this.state;
        double selectionDurationWheelLimitExactSeconds = rangeExportEditorState.selectionDurationWheelLimitExactSeconds(this.wheelSeconds);
        RangeDurationWheelInteraction selectionDurationInteraction = rangeExportEditorState.getSelectionDurationInteraction();
        RangeEditTarget rangeEditTarget = selectionDurationInteraction.target;
        // Only an interaction that allows committing has a target to edit
        if (rangeEditTarget == null || !selectionDurationInteraction.commitAllowed) {
            rangeEditTarget = null;
        }
        // With no usable target this returns Unit and writes nothing, not even the duration.
        if (rangeEditTarget != null) {
            rangeExportEditorState.setSelectionDuration(floatValue);
            // The edit values are read only after setSelectionDuration has run.
            RangeEditValues currentEditValues = rangeExportEditorState.currentEditValues();
            ReverbService.TimelineSnapshot snapshot = rangeExportEditorState.getSnapshot();
            // The lease duration decides which measuring path is used below; a null snapshot gives
            // null and the path without a snapshot.
            Double durationSeconds = snapshot != null ? snapshot.getLease().getDurationSeconds() : null;
            float startSeconds = currentEditValues.startSeconds;
            float endSeconds = currentEditValues.endSeconds;
            if (Math.abs(selectionDurationWheelLimitExactSeconds) <= Double.MAX_VALUE && selectionDurationWheelLimitExactSeconds > 0.0) {
                // Both sides of the choice give a span in seconds. With a snapshot it is end minus
                // start as seen through the lease duration; without one, the exact-duration helper
                // gives it.
                double selectedDuration = durationSeconds != null ? MainActivityKt.rangeSnapshotEndSeconds(durationSeconds.doubleValue(), startSeconds, endSeconds) - MainActivityKt.rangeSnapshotStartSeconds(durationSeconds.doubleValue(), startSeconds, endSeconds) : app.garravan.reverb.RangeExportEditorKt.rangeSelectionDurationExactSeconds(startSeconds, endSeconds);
                // Trim the edited side so the selection stays within the wheel limit
                if (!(selectedDuration <= selectionDurationWheelLimitExactSeconds)) {
                    // Ordinal 0 moves the start and ordinal 1 moves the end. A NaN span also fails
                    // the <= test, so it gets trimmed too.
                    int ordinal = rangeEditTarget.ordinal();
                    if (ordinal == 0) {
                        // Without a snapshot, with end 50 and limit 30, the new start is 50 − 30 =
                        // 20.
                        float newStart = (float) (durationSeconds != null ? MainActivityKt.rangeSnapshotEndSeconds(durationSeconds.doubleValue(), startSeconds, endSeconds) - selectionDurationWheelLimitExactSeconds : endSeconds - selectionDurationWheelLimitExactSeconds);
                        double trimmedDuration = durationSeconds != null ? MainActivityKt.rangeSnapshotEndSeconds(durationSeconds.doubleValue(), newStart, endSeconds) - MainActivityKt.rangeSnapshotStartSeconds(durationSeconds.doubleValue(), newStart, endSeconds) : app.garravan.reverb.RangeExportEditorKt.rangeSelectionDurationExactSeconds(newStart, endSeconds);
                        if (trimmedDuration > selectionDurationWheelLimitExactSeconds) {
                            // Narrowing to float can leave the measured span a hair above the
                            // limit; one step up in the start closes that gap.
                            newStart = Math.nextUp(newStart);
                        }
                        // The start never passes the end, so a very small limit after nextUp gives
                        // a selection of zero length at the end.
                        currentEditValues = new RangeEditValues(newStart > endSeconds ? endSeconds : newStart, endSeconds);
                    } else if (ordinal == 1) {
                        // Without a snapshot, with start 10 and limit 30, the new end is 10 + 30 =
                        // 40, then it is stepped down one float if the span is still too long.
                        float newEnd = (float) (durationSeconds != null ? MainActivityKt.rangeSnapshotStartSeconds(durationSeconds.doubleValue(), startSeconds, endSeconds) + selectionDurationWheelLimitExactSeconds : startSeconds + selectionDurationWheelLimitExactSeconds);
                        double trimmedDuration = durationSeconds != null ? MainActivityKt.rangeSnapshotEndSeconds(durationSeconds.doubleValue(), startSeconds, newEnd) - MainActivityKt.rangeSnapshotStartSeconds(durationSeconds.doubleValue(), startSeconds, newEnd) : app.garravan.reverb.RangeExportEditorKt.rangeSelectionDurationExactSeconds(startSeconds, newEnd);
                        if (trimmedDuration > selectionDurationWheelLimitExactSeconds) {
                            newEnd = Math.nextDown(newEnd);
                        }
                        currentEditValues = new RangeEditValues(startSeconds, newEnd < startSeconds ? startSeconds : newEnd);
                    } else {
                        // Any other target ordinal takes this path, which writes no start or end
                        // value.
                        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                        return null;
                    }
                }
            }
            // The possibly trimmed values, or the values as read if no trim was needed, are
            // written to both bounds.
            rangeExportEditorState.setStartSeconds(currentEditValues.startSeconds);
            rangeExportEditorState.setEndSeconds(currentEditValues.endSeconds);
        }
        return Unit.INSTANCE;
    }
}
