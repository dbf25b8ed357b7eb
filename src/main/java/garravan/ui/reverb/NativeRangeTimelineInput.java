/*
 * Holds the state shared by the range timeline's three drag gestures: the range actions, the
 * enabled and touch-slop suppliers, the timeline width and the two mappings from pointer to
 * position. Each gesture is built with this instance and reads these through it, so all of them
 * convert drags to seconds with the same duration, width and slop.
 */
package garravan.ui.reverb;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.common.MergedLambda0;

import garravan.ui.components.RequestValueReference;

// Waveform and start/end endpoint drag gestures of the range timeline; closing
// cancels all three.
public final class NativeRangeTimelineInput implements AutoCloseable {
  public final ReverbRangeTimelineActions actions;
  public final NativeRangeTimelineInput$WaveformGesture waveform;
  public final NativeRangeTimelineInput$EndpointGesture start;
  public final NativeRangeTimelineInput$EndpointGesture end;

  public float durationKey;
  public float widthKey;
  public boolean enabledKey;
  public float slopKey;

  public final Function0 enabled;
  public final Function0 timelineWidth;
  public final Function1 secondsForWaveformX;
  public final Function1 endpointPointerX;
  public final Function0 touchSlop;

  public NativeRangeTimelineInput(ReverbRangeTimelineActions actions,
                           Function0 enabled,
                           Function0 timelineWidth,
                           Function1 secondsForWaveformX,
                           Function1 endpointPointerX,
                           Function0 touchSlop)
  {
    this.actions = actions;
    this.enabled = enabled;
    this.timelineWidth = timelineWidth;
    this.secondsForWaveformX = secondsForWaveformX;
    this.endpointPointerX = endpointPointerX;
    this.touchSlop = touchSlop;

    // The gestures are created before the keys below are read, and each keeps this instance as its
    // timeline input.
    this.waveform = new NativeRangeTimelineInput$WaveformGesture(this);
    this.start = new NativeRangeTimelineInput$EndpointGesture(this, RangeEditTarget.START);
    this.end = new NativeRangeTimelineInput$EndpointGesture(this, RangeEditTarget.END);

    // Records the duration, width, enabled flag and touch slop as they are at construction.
    this.durationKey = ((Number) actions.durationSeconds.invoke()).floatValue();
    this.widthKey = ((Number) timelineWidth.invoke()).floatValue();
    this.enabledKey = Boolean.valueOf(((Boolean) enabled.invoke()).booleanValue());
    this.slopKey = ((Number) touchSlop.invoke()).floatValue();
  }

  @Override
  public final void close() {
    // cancel finishes only a gesture whose begin completed, so closing an idle input calls none of
    // the actions.
    this.waveform.cancel();
    this.start.cancel();
    this.end.cancel();
  }
}
