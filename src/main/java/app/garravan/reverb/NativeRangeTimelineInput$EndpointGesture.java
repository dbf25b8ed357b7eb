/*
 * Handles press, drag and release on one range boundary marker, START or END. begin admits the
 * gesture through its RangeInputGesture, consumes the down, selects the boundary and records the
 * start value, the marker centre and the pointer x. move wraps each change in a step object that
 * perform runs. normalFinish either treats the gesture as a tap or ends the scrub and may restart
 * the preview. The fields origin, centerAtDown, downLocalX and dragging are written in begin and
 * read by that move step.
 */
package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.reverb.RangeEditTarget;


public final class NativeRangeTimelineInput$EndpointGesture extends NativeRangeTimelineInput$Gesture {
    public final RangeEditTarget target;
    /**
     * The boundary value at the down event, in seconds; the move step adds the converted drag
     * offset to it.
     */
    public float origin;
    public float centerAtDown;
    public float downLocalX;
    public boolean dragging;

    public NativeRangeTimelineInput$EndpointGesture(NativeRangeTimelineInput input, RangeEditTarget target) {
        super(input);
        this.target = target;
    }

    @Override
    public final boolean begin(NativeDragPointerChange down) {
        RangeInputGesture rangeInputGesture = this.owned;
        // owned must be set before begin runs; if it is null, begin returns false without
        // consuming the down.
        if (rangeInputGesture == null) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
            return false;
        }
        boolean admitted;
        // If admission is refused, the down stays unconsumed and none of the start fields are
        // written.
        if (rangeInputGesture.admit()) {
            down.consume();
            this.owner.state.selectTarget(this.target);
            admitted = true;
        } else {
            admitted = false;
        }
        if (!admitted) {
            return false;
        }
        RangeExportEditorState rangeExportEditorState = this.owner.state;
        this.origin = rangeExportEditorState.targetValue(this.target);
        this.centerAtDown = ((Number) this.owner.markerCenter.invoke(this.target)).floatValue();
        // The pointer x at down, taken from the high 32 bits of the packed position.
        this.downLocalX = Float.intBitsToFloat((int) (down.position >> 32));
        // Each press starts as a possible tap; only the move step can set this to true.
        this.dragging = false;
        // Marks that begin completed, so a later cancel or failed also runs normalFinish.
        this.insideFinally = true;
        return true;
    }

    @Override
    public final boolean move(NativeDragPointerChange change) {
        RangeInputGesture rangeInputGesture = this.owned;
        if (rangeInputGesture == null) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
            return false;
        }
        // A new step object is built for each change, so it reads the gesture fields as they are
        // at that moment.
        return rangeInputGesture.perform(new NativeRangeTimelineInput$EndpointGesture$$ExternalSyntheticLambda0(this, this.owner, change));
    }

    @Override
    public final void normalFinish() {
        // If the pointer never left the slop, it was a tap: select and pause, with no scrub
        // teardown.
        if (!this.dragging) {
            // A tap without drag: select the boundary and pause the preview.
            this.owner.state.selectTarget(this.target);
            this.owner.state.pausePreview();
            return;
        }
        RangeExportEditorState rangeExportEditorState2 = this.owner.state;
        // Ends the scrub and stops any preview clip still playing unless the controller is closed.
        // Playback restarts only when resumeAfterScrub was set, and the flag is cleared before
        // startPreview.
        rangeExportEditorState2.setScrubbing(false);
        TimelineAudioPreviewController timelineAudioPreviewController = rangeExportEditorState2.getPreviewController();
        if (!timelineAudioPreviewController.getClosed()) {
            timelineAudioPreviewController.cancelCurrent();
        }
        if (rangeExportEditorState2.getResumeAfterScrub()) {
            rangeExportEditorState2.setResumeAfterScrub(false);
            rangeExportEditorState2.startPreview();
        }
    }
}
