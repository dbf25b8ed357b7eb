/*
 * Runs a tap gesture through the pointer passes. A MAIN-pass press starts tracking and stores the
 * press offset in the model. Later MAIN passes require every pointer to stay unconsumed and inside
 * padded bounds, and the next non-MAIN pass cancels if a pointer got consumed in between. A
 * MAIN-pass release reports the model's new value through changed. The two flags are the only
 * state: cancel() clears both, and a disabled node cancels on every event.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

import androidx.annotation.NonNull;

import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Tap-to-seek node for one slider. While enabled it claims a fresh press in the
// Main pass, consumes it, then tracks it until release. A pointer consumed
// elsewhere or leaving the view's touch target cancels the tap.
public final class SliderTapNode implements NativeViewPhasePointerNode {
  @NonNull public final SliderBody view;
  @NonNull public final CompressionSliderModel model;
  @NonNull public final Function0<Boolean> enabled;
  @NonNull public final Function0<Float> density;
  @NonNull public final Function1<Float, Unit> changed;
  /**
   * True from a claimed press until its release or a cancel; while false, only a MAIN-pass press
   * can change anything.
   */
  public boolean tracking;
  /**
   * Set once a MAIN pass finds every pointer unconsumed and in bounds, so that the next non-MAIN
   * pass cancels if something consumed a pointer meanwhile.
   */
  public boolean verifyFinal;

  public SliderTapNode(
      @NonNull SliderBody view,
      @NonNull CompressionSliderModel model,
      @NonNull Function0<Boolean> enabled,
      @NonNull Function0<Float> density,
      @NonNull Function1<Float, Unit> changed) {
    this.view = view;
    this.model = model;
    this.enabled = enabled;
    this.density = density;
    this.changed = changed;
  }

  @Override
  public void dispatch(@NonNull NativeDragPointerEvent event, @NonNull NativePointerPass pass) {
    List<NativeDragPointerChange> changes = event.changes;
    boolean value = enabled.invoke();
    if (!value) {
      cancel();
      return;
    }
    if (pass == NativePointerPass.INITIAL) return;
    if (!tracking && pass == NativePointerPass.MAIN && !changes.isEmpty()) {
      // Tracking only starts when every change just went down and none is consumed; otherwise the
      // event is left untouched for other nodes.
      if (!allPressed(changes)) return;
      NativeDragPointerChange change = changes.get(0);
      long position = change.position;
      change.consume();
      tracking = true;
      verifyFinal = false;
      // Packed offset: x lives in the high 32 bits.
      float exact = Float.intBitsToFloat((int) (position >> 32));
      // Mirrors x for right-to-left and measures it from rawOffset: width 300, x 100 and rawOffset
      // 50 give 300 - 100 - 50 = 150 when rtl, or 100 - 50 = 50 otherwise.
      float deflect = (model.rtl ? model.width - exact : exact) - model.rawOffset;
      model.pressOffset = deflect;
    } else if (!tracking) return;
    else if (pass != NativePointerPass.MAIN) {
      // Outside MAIN, a tracked tap is only checked after a MAIN pass has set verifyFinal; any
      // consumed change then cancels it.
      if (verifyFinal && !changes.isEmpty()) {
        Iterator<NativeDragPointerChange> values = changes.iterator();
        while (values.hasNext()) if (values.next().consumption.consumed) {
          cancel();
          break;
        }
      }
    } else {
      // all stays true only if every change went up unconsumed; it also stays true for an empty
      // list, so an empty MAIN pass while tracking completes the tap.
      boolean all = true;
      Iterator<NativeDragPointerChange> values = changes.iterator();
      while (values.hasNext()) {
        NativeDragPointerChange next = values.next();
        if (!(next.getChangedToUp() && !next.consumption.consumed)) {
          all = false;
          break;
        }
      }
      if (!all) {
        boolean inside = !changes.isEmpty();
        if (inside) {
          for (NativeDragPointerChange change : changes) {
            boolean out = change.consumption.consumed;
            if (!out) {
              // Packed offset: x in the high 32 bits, y in the low 32 bits.
              long position = change.position;
              float x = Float.intBitsToFloat((int) (position >> 32));
              float y = Float.intBitsToFloat((int) (position & 0xffffffffL));
              // 48dp of slop in pixels: with density 2 and a 40px wide view, each side grows by
              // (96 - 40) / 2 = 28px, so x counts as inside from -28 to 68.
              float slop = density.invoke() * 48f;
              // Touch pointers get at least a 48dp target around the view.
              float expandDp = change.type == 1 ? Math.max(0f, (slop - view.getWidth()) / 2f) : 0f;
              float expandDp2 = change.type == 1 ? Math.max(0f, (slop - view.getHeight()) / 2f) : 0f;
              out =
                  x < -expandDp
                      || x > (float) view.getWidth() + expandDp
                      || y < -expandDp2
                      || y > (float) view.getHeight() + expandDp2;
            }
            if (out) {
              cancel();
              inside = false;
              break;
            }
          }
        }
        if (inside) verifyFinal = true;
        return;
      }
      // On release the first change is consumed, tracking ends, and the model's result for 0f is
      // passed to changed only when it is non-null.
      NativeDragPointerChange change = CollectionsKt.firstOrNull(changes);
      if (change != null) change.consume();
      tracking = false;
      verifyFinal = false;
      Float command = model.dispatch(0f);
      if (command != null) changed.invoke(command);
    }
  }

  private boolean allPressed(List changes) {
    Iterator values = changes.iterator();
    while (values.hasNext()) if (!((NativeDragPointerChange) values.next()).getChangedToDown()) return false;
    if (changes.isEmpty()) return true;
    Iterator consumedValues = changes.iterator();
    while (consumedValues.hasNext()) if (((NativeDragPointerChange) consumedValues.next()).consumption.consumed) return false;
    return true;
  }

  @Override
  public void cancel() {
    tracking = false;
    verifyFinal = false;
  }

  @NonNull
  @Override
  public View getView() {
    return view;
  }
}
