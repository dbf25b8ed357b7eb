/*
 * Handles drags on the waveform itself. A press moves the last selected endpoint to the touched
 * time, and each move does the same for the moved pointer. Unlike the endpoint drags, it requires an
 * unconsumed down. Its finish always ends the boundary scrub, with no tap branch.
 */
package garravan.ui.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.graphics.NoiseTileCacheLambda;
import app.garravan.reverb.NativeDragPointerChange;

public final class NativeRangeTimelineInput$WaveformGesture extends NativeRangeTimelineInput$Gesture {
  /**
   * START only until the first press, when begin replaces it with the last target.
   */
  public RangeEditTarget target;
    public final NativeRangeTimelineInput timelineInput;

    public NativeRangeTimelineInput$WaveformGesture(NativeRangeTimelineInput input) {
        super(input);
        this.timelineInput = input;
        this.target = RangeEditTarget.START;
    }

  @Override
  public final boolean getRequiresUnconsumedDown() {
    return true;
  }

  @Override
  public final boolean begin(NativeDragPointerChange down) {
    var gesture = this.owned;
    var input = this.timelineInput;
    if (gesture == null) {
      DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
      return false;
    }
    this.target = (RangeEditTarget) input.actions.lastTarget.invoke();
    // The high 32 bits of the packed position hold the x coordinate.
    final var seconds = ((Number) input.secondsForWaveformX.invoke(Float.intBitsToFloat((int)(down.position >> 32)))).floatValue();
    // insideFinally is set only after the begin action succeeds and before the scrub update, so
    // later cancel or failed calls finish the owned gesture even if the second perform returns
    // false.
    if (!gesture.perform((Function0) new NoiseTileCacheLambda(input, this, (byte) 4))) {
      return false;
    }
    this.insideFinally = true;
    return gesture.perform((Function0<Unit>) (() -> {
      // Moves the selected endpoint straight to the time under the pointer.
      input.actions.updateBoundaryScrub.invoke(this.target, Float.valueOf(seconds));
      return Unit.INSTANCE;
    }));
  }

  @Override
  public final boolean move(NativeDragPointerChange change) {
    var gesture = this.owned;
    var input = this.timelineInput;
    if (gesture != null) {
      return gesture.perform((Function0<Unit>) (() -> {
        // Moves the selected endpoint to the time under the moved pointer; the change is consumed.
        final var seconds = ((Number) input.secondsForWaveformX.invoke(Float.intBitsToFloat((int)(change.position >> 32)))).floatValue();
        change.consume();
        input.actions.updateBoundaryScrub.invoke(this.target, Float.valueOf(seconds));
        return Unit.INSTANCE;
      }));
    }
    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
    return false;
  }

  @Override
  public final void normalFinish() {
      this.timelineInput.actions.endBoundaryScrub.invoke();
  }
}
