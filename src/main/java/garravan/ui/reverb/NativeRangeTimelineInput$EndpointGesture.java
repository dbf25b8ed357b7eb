/*
 * Drags one endpoint of the range, the start or the end, fixed at construction. A press selects
 * that endpoint and records its current time and the pointer's timeline x. Once the pointer moves
 * past the touch slop, a boundary scrub starts, and each move then sets the endpoint from the
 * total distance since the press. On lift, normalFinish ends the scrub, or opens a boundary edit
 * if the slop was never passed.
 */
package garravan.ui.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.garravan.reverb.NativeDragPointerChange;

public final class NativeRangeTimelineInput$EndpointGesture extends NativeRangeTimelineInput$Gesture {
  public final RangeEditTarget target;
  public float origin;
  public float downTimelineX;
  public boolean dragging;
    public final NativeRangeTimelineInput timelineInput;

    public NativeRangeTimelineInput$EndpointGesture(NativeRangeTimelineInput input, RangeEditTarget target) {
        super(input);
        this.timelineInput = input;
        this.target = target;
    }

  @Override
  public final boolean begin(NativeDragPointerChange down) {
    var gesture = this.owned;
    var input = this.timelineInput;
    if (gesture == null) {
      DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
      return false;
    }
    // If perform returns false, begin fails before origin or any other state is recorded.
    if (!gesture.perform((Function0<Unit>) (() -> {
      down.consume();
      input.actions.selectTarget.invoke(this.target);
      return Unit.INSTANCE;
    }))) return false;
    this.origin = ((Number) input.actions.targetSeconds.invoke(this.target)).floatValue();
    this.downTimelineX = ((Number) input.endpointPointerX.invoke(down)).floatValue();
    this.dragging = false;
    // Marks the drag as begun, so a later cancel or failure finishes the owned gesture.
    this.insideFinally = true;
    return true;
  }

  @Override
  public final boolean move(NativeDragPointerChange change) {
    var gesture = this.owned;
    var input = this.timelineInput;
    final var down = this;
    if (gesture != null) {
      return gesture.perform((Function0<Unit>) (() -> {
        var timelineX = ((Number) input.endpointPointerX.invoke(change)).floatValue();
        // Measured from the press rather than the previous move, so each update sets the endpoint
        // from origin instead of adding to it.
        var totalPixels = timelineX - down.downTimelineX;
        var pixels = totalPixels;
        // A boundary scrub starts once the drag passes the touch slop.
        if (!down.dragging && Math.abs(totalPixels) > ((Number) input.touchSlop.invoke()).floatValue()) {
          down.dragging = true;
          input.actions.beginBoundaryScrub.invoke(down.target);
        }
        // The change is consumed even while still inside the slop.
        change.consume();
        if (down.dragging) {
          var updateBoundaryScrub = input.actions.updateBoundaryScrub;
          var target = down.target;
          // 40 px on a 400 px timeline lasting 20 s is 2 s, so an origin of 5 s becomes 7 s; the
          // distance includes the part covered before passing the slop.
          var seconds = (pixels / ((Number) input.timelineWidth.invoke()).floatValue()) * ((Number) input.actions.durationSeconds.invoke()).floatValue();
          updateBoundaryScrub.invoke(target, Float.valueOf(down.origin + seconds));
        }
        return Unit.INSTANCE;
      }));
    }
    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
    return false;
  }

  @Override
  public final void normalFinish() {
      var input = this.timelineInput;
      if (this.dragging) {
          input.actions.endBoundaryScrub.invoke();
      } else {
          input.actions.beginBoundaryEdit.invoke(this.target);
      }
  }
}
