package app.garravan.reverb;

import kotlin.jvm.functions.Function0;
import garravan.ui.reverb.RangeEditTarget;

/**
 * Owns one waveform gesture and two endpoint gestures that share the editor state and the supplied
 * width, mapping, marker and slop functions. Closing it cancels all three.
 */
public final class NativeRangeTimelineInput implements AutoCloseable {
    public final NativeRangeTimelineInput$EndpointGesture end;
    public boolean enabledKey;
    public final RangeExportEditorState state;
    public final NativeRangePointerBinding$$ExternalSyntheticLambda3 enabled;
    public final NativeRangePointerBinding$timeline$2 timelineWidth;
    public final NativeRangePointerBinding$timeline$3 secondsForWaveformX;
    public final NativeRangePointerBinding$timeline$4 markerCenter;
    public final Function0 touchSlop;
    public final NativeRangeTimelineInput$WaveformGesture waveform;
    public final NativeRangeTimelineInput$EndpointGesture start;
    /**
     * The four key fields are read once at construction and not refreshed anywhere in this class.
     */
    public float durationKey;
    public float widthKey;
    public float slopKey;

    public NativeRangeTimelineInput(RangeExportEditorState state, NativeRangePointerBinding$$ExternalSyntheticLambda3 enabled, NativeRangePointerBinding$timeline$2 timelineWidth, NativeRangePointerBinding$timeline$3 secondsForWaveformX, NativeRangePointerBinding$timeline$4 markerCenter, Function0 touchSlop) {
        this.state = state;
        this.enabled = enabled;
        this.timelineWidth = timelineWidth;
        this.secondsForWaveformX = secondsForWaveformX;
        this.markerCenter = markerCenter;
        this.touchSlop = touchSlop;
        // Gestures are built before the key snapshot because each holds a reference back to this
        // instance.
        this.waveform = new NativeRangeTimelineInput$WaveformGesture(this);
        this.start = new NativeRangeTimelineInput$EndpointGesture(this, RangeEditTarget.START);
        this.end = new NativeRangeTimelineInput$EndpointGesture(this, RangeEditTarget.END);
        // Snapshot of the inputs this timeline was built with.
        this.durationKey = state.durationSeconds$delegate.getFloatValue();
        this.widthKey = ((Number) timelineWidth.invoke()).floatValue();
        this.enabledKey = (Boolean) enabled.invoke();
        this.slopKey = ((Number) touchSlop.invoke()).floatValue();
    }

    @Override
    public final void close() {
        // Each gesture is cancelled in turn. A gesture that was mid-drag may still run its own
        // finish logic during cancel.
        this.waveform.cancel();
        this.start.cancel();
        this.end.cancel();
    }
}
