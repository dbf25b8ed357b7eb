/*
 * Base for the timeline drags. It tracks the owned input gesture, the pointer, whether begin
 * completed, and whether all pointers must lift first. Subclasses supply begin, move and
 * normalFinish. cancel, finish and failed end a drag, and each clears the tracked state before
 * calling into the owned gesture.
 */
package garravan.ui.reverb;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import garravan.ui.common.UiInputGesture;
import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;

public abstract class NativeRangeTimelineInput$Gesture {
  public final NativeRangeTimelineInput input;
  public long pointerId;
  public boolean awaitingAllUp;
  public UiInputGesture owned;
  public boolean insideFinally;

    public NativeRangeTimelineInput$Gesture(NativeRangeTimelineInput input) {
        this.input = input;
        // Long.MIN_VALUE is also the value every ending method resets it to.
        this.pointerId = Long.MIN_VALUE;
    }

  public boolean getRequiresUnconsumedDown() {
    return false;
  }

  public abstract boolean begin(NativeDragPointerChange change);
  public abstract boolean move(NativeDragPointerChange change);
  public abstract void normalFinish();

  public final void cancel() {
    var gesture = this.owned;
    // State is cleared before the owned gesture is touched; only a gesture whose begin completed
    // is cancelled and then finished.
    var completed = this.insideFinally;
    this.owned = null;
    this.pointerId = Long.MIN_VALUE;
    this.awaitingAllUp = false;
    this.insideFinally = false;
    if (!completed) return;
    if (gesture != null) gesture.cancel();
    if (gesture != null) gesture.finish(new PublishDividerRef(0, this, (Class)NativeRangeTimelineInput$Gesture.class, "normalFinish", "normalFinish()V", 0, (byte)16));
  }

  /**
   * With completing false the owned gesture is dropped without being finished.
   */
  public final void finish(boolean completing, NativeDragPointerEvent exit) {
    var gesture = this.owned;
    this.owned = null;
    this.pointerId = Long.MIN_VALUE;
    this.insideFinally = false;
    if (completing && gesture != null) {
      gesture.finish(new PublishDividerRef(0, this, (Class)NativeRangeTimelineInput$Gesture.class, "normalFinish", "normalFinish()V", 0, (byte)18));
    }
    // Keeps waiting for all pointers to lift while any is still pressed.
    ArrayList changes = exit.changes;
    var anyPressed = false;
    if (!changes.isEmpty()) {
      var iterator = changes.iterator();
      while (iterator.hasNext()) {
        if (((NativeDragPointerChange) iterator.next()).pressed) {
          anyPressed = true;
          break;
        }
      }
    }
    // An empty change list leaves this false.
    this.awaitingAllUp = anyPressed;
  }

  public final void failed(Throwable cause) {
    var gesture = this.owned;
    var completed = this.insideFinally;
    this.owned = null;
    this.pointerId = Long.MIN_VALUE;
    this.insideFinally = false;
    if (!completed) return;
    // Only a CancellationException cancels the owned gesture first; any other cause just finishes
    // it.
    if (cause instanceof CancellationException && gesture != null) gesture.cancel();
    if (gesture != null) gesture.finish(new PublishDividerRef(0, this, (Class)NativeRangeTimelineInput$Gesture.class, "normalFinish", "normalFinish()V", 0, (byte)17));
  }
}
