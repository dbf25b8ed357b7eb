/*
 * Holds the range editor state and the layout callbacks read by three pointer gestures: one
 * waveform scrub and one gesture for each boundary. The gestures query the callbacks live each
 * time. The constructor also stores a snapshot of duration, width, enabled flag and slop in the
 * key fields. close cancels all three gestures, and updateBoundaryScrub is the shared step that
 * moves a boundary.
 */
package app.garravan.reverb;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import garravan.ui.reverb.RangeEditTarget;

public final class NativeRangeTimelineInput implements AutoCloseable {
    public final NativeRangeTimelineInput$EndpointGesture end;
    public boolean enabledKey;
    public final RangeExportEditorState state;
    public final Function0<Boolean> enabled;
    public final Function0<Float> timelineWidth;
    public final Function1<Float, Float> secondsForWaveformX;
    /**
     * Maps a boundary to its marker's x centre; the endpoint gestures read it at down and on every
     * move.
     */
    public final Function1<RangeEditTarget, Float> markerCenter;
    public final Function0<Float> touchSlop;
    public final NativeRangeTimelineInput$WaveformGesture waveform;
    public final NativeRangeTimelineInput$EndpointGesture start;
    public float durationKey;
    public float widthKey;
    public float slopKey;

    public NativeRangeTimelineInput(RangeExportEditorState state, Function0<Boolean> enabled, Function0<Float> timelineWidth, Function1<Float, Float> secondsForWaveformX, Function1<RangeEditTarget, Float> markerCenter, Function0<Float> touchSlop) {
        this.state = state;
        this.enabled = enabled;
        this.timelineWidth = timelineWidth;
        this.secondsForWaveformX = secondsForWaveformX;
        this.markerCenter = markerCenter;
        this.touchSlop = touchSlop;
        // All three gestures share this instance, so they act on the same state and callbacks.
        this.waveform = new NativeRangeTimelineInput$WaveformGesture(this);
        this.start = new NativeRangeTimelineInput$EndpointGesture(this, RangeEditTarget.START);
        this.end = new NativeRangeTimelineInput$EndpointGesture(this, RangeEditTarget.END);
        // Snapshot of the inputs this timeline was built with.
        this.durationKey = state.getDurationSeconds();
        this.widthKey = ((Number) timelineWidth.invoke()).floatValue();
        this.enabledKey = (Boolean) enabled.invoke();
        this.slopKey = ((Number) touchSlop.invoke()).floatValue();
    }

    // A gesture cancelled by its guard never reaches normalFinish, so its scrub ends here.
    public final void updateScrubber(boolean durationUnchanged) {
        this.state.setScrubbing(false);
    }

    @Override
    public final void close() {
        // Each cancel runs normalFinish only for a gesture that had begun and still admits, so
        // closing during a drag ends that scrub.
        this.waveform.cancel();
        this.start.cancel();
        this.end.cancel();
    }

    // Moves the target boundary to the given seconds, selecting it first.
    static void updateBoundaryScrub(RangeExportEditorState state, float seconds, RangeEditTarget target) {
        state.selectTarget(target);
        // adjustRangeEditTarget receives the current values, the boundary, the requested seconds,
        // the duration and 0.05, and its result goes to applyEditUpdate. For example, dragging
        // START to 4.2 s in a 30 s clip passes (values, START, 4.2, 30, 0.05).
        state.applyEditUpdate(RangeExportEditorKt.adjustRangeEditTarget(state.currentEditValues(), target, seconds, state.getDurationSeconds(), 0.05f));
    }
}
