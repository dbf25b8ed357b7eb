/*
 * Runs one pointer-move step of a boundary-marker drag; EndpointGesture.move hands it to
 * RangeInputGesture.perform. It measures horizontal travel from the down event and switches the
 * gesture to dragging once that travel exceeds touch slop. It then consumes the change and, while
 * dragging, turns the travel into seconds and scrubs the boundary.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import garravan.ui.reverb.RangeEditTarget;

public final class NativeRangeTimelineInput$EndpointGesture$$ExternalSyntheticLambda0 implements Function0 {
    public final NativeRangeTimelineInput$EndpointGesture gesture;
    public final NativeRangeTimelineInput input;
    public final NativeDragPointerChange change;

    public NativeRangeTimelineInput$EndpointGesture$$ExternalSyntheticLambda0(NativeRangeTimelineInput$EndpointGesture gesture, NativeRangeTimelineInput input, NativeDragPointerChange change) {
        this.gesture = gesture;
        this.input = input;
        this.change = change;
    }

    @Override
    public final Object invoke() {
        float centerAtDown = this.gesture.centerAtDown;
        RangeEditTarget rangeEditTarget = this.gesture.target;
        // Horizontal travel since the down event, compensated for marker movement.
        float delta = (((Number) this.input.markerCenter.invoke(rangeEditTarget)).floatValue() + Float.intBitsToFloat((int) (this.change.position >> 32))) - (centerAtDown + this.gesture.downLocalX);
        if (!this.gesture.dragging) {
            float slop = ((Number) this.input.touchSlop.invoke()).floatValue();
            // The test is strict, so travel exactly equal to the slop stays a tap; with slop 8, a
            // delta of -8 does not start a drag.
            if (Math.abs(delta) > slop) {
                this.gesture.dragging = true;
                RangeExportEditorState rangeExportEditorState = this.input.state;
                rangeExportEditorState.selectTarget(rangeEditTarget);
                rangeExportEditorState.beginScrubPlaybackHandoff(true);
            }
        }
        // Every move is consumed, including those that happen before the drag starts.
        this.change.consume();
        if (this.gesture.dragging) {
            // The new value is origin + delta / width × duration. With origin 2 s, delta 50 px,
            // width 500 px and duration 30 s, the boundary is moved to 5 s.
            NativeRangeTimelineInput.updateBoundaryScrub(this.input.state, this.gesture.origin + (delta / ((Number) this.input.timelineWidth.invoke()).floatValue()) * this.input.state.getDurationSeconds(), rangeEditTarget);
        }
        return Unit.INSTANCE;
    }
}
