/*
 * Scrubs the most recently selected range boundary by pressing and dragging on the waveform
 * itself. begin takes the boundary from state.getLastTarget and maps the pointer x to seconds
 * through secondsForWaveformX. It then selects the boundary, starts the scrub handoff and jumps
 * the boundary to the touched time. Each move maps the new x to seconds and moves the boundary
 * again, and normalFinish ends the scrub and may resume the preview. Unlike the endpoint gestures
 * there is no slop, so the boundary follows the pointer from the first down.
 */
package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.reverb.RangeEditTarget;


public final class NativeRangeTimelineInput$WaveformGesture extends NativeRangeTimelineInput$Gesture {
    /**
     * Holds START until the first begin replaces it with the last selected boundary.
     */
    public RangeEditTarget target = RangeEditTarget.START;

    public NativeRangeTimelineInput$WaveformGesture(NativeRangeTimelineInput nativeRangeTimelineInput) {
        super(nativeRangeTimelineInput);
    }

    @Override
    public final boolean begin(NativeDragPointerChange down) {
        RangeInputGesture rangeInputGesture = this.owned;
        if (rangeInputGesture == null) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
            return false;
        }
        this.target = this.owner.state.getLastTarget();
        // The touched time is computed before admission from the x coordinate in the high 32 bits
        // of the position, so it is ready even if admission is refused.
        float seconds = ((Number) this.owner.secondsForWaveformX.invoke(Float.valueOf(Float.intBitsToFloat((int) (down.position >> 32))))).floatValue();
        boolean admitted;
        // Unlike EndpointGesture.begin, this does not consume the down change.
        if (rangeInputGesture.admit()) {
            RangeExportEditorState rangeExportEditorState = this.owner.state;
            rangeExportEditorState.selectTarget(this.target);
            rangeExportEditorState.beginScrubPlaybackHandoff(true);
            admitted = true;
        } else {
            admitted = false;
        }
        if (!admitted) {
            return false;
        }
        boolean scrubbed = false;
        // Set before the second admit, so a cancel or failure after this point still runs
        // normalFinish and ends the scrub that was just started.
        this.insideFinally = true;
        // Admission is checked again because the handoff above may have changed it.
        // If it now fails, begin returns false with finish pending.
        if (rangeInputGesture.admit()) {
            NativeRangeTimelineInput.updateBoundaryScrub(this.owner.state, seconds, this.target);
            scrubbed = true;
        }
        return scrubbed;
    }

    @Override
    public final boolean getRequiresUnconsumedDown() {
        // Only this gesture reports needing an unconsumed down; the base class returns false.
        return true;
    }

    @Override
    public final boolean move(NativeDragPointerChange change) {
        RangeInputGesture rangeInputGesture = this.owned;
        if (rangeInputGesture == null) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
            return false;
        }
        boolean z = false;
        // A move that is no longer admitted is left unconsumed and returns false.
        if (rangeInputGesture.admit()) {
            change.consume();
            NativeRangeTimelineInput.updateBoundaryScrub(this.owner.state, ((Number) this.owner.secondsForWaveformX.invoke(Float.valueOf(Float.intBitsToFloat((int) (change.position >> 32))))).floatValue(), this.target);
            z = true;
        }
        return z;
    }

    @Override
    public final void normalFinish() {
        RangeExportEditorState rangeExportEditorState = this.owner.state;
        // Same teardown as a finished endpoint drag: stop scrubbing, cancel any open preview clip,
        // then resume only if resumeAfterScrub was set.
        rangeExportEditorState.setScrubbing(false);
        TimelineAudioPreviewController timelineAudioPreviewController = rangeExportEditorState.getPreviewController();
        if (!timelineAudioPreviewController.getClosed()) {
            timelineAudioPreviewController.cancelCurrent();
        }
        if (rangeExportEditorState.getResumeAfterScrub()) {
            rangeExportEditorState.setResumeAfterScrub(false);
            rangeExportEditorState.startPreview();
        }
    }
}
