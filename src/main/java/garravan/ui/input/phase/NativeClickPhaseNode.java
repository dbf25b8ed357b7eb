/*
 * Feeds pointer passes for an Android view into a ViewClickController reached through the
 * endpoint, which every use casts to ViewClickPhaseEndpoint. Each dispatch first sets the
 * controller's pointer centre to the view's centre. Pass ordinal 1 builds and caches a local
 * MotionEvent from the bound root event and calls touch with it. Ordinal 2 cancels an unaccepted
 * pointer when a change was consumed elsewhere and drops the held change once nothing is pressed,
 * and ordinal 0 does nothing. bindMotion must run before ordinal 1, and consumption's
 * value carries the held change between passes.
 */
package garravan.ui.input.phase;

import garravan.ui.interaction.view.ViewClickController;
import app.garravan.reverb.NativePointerPass;

public final class NativeClickPhaseNode implements NativeViewPhasePointerNode {
    public final android.view.View view;
    /**
     * Called with the first parent change; its Boolean result is passed to touch.
     */
    public final kotlin.jvm.functions.Function1 parentInterested;
    /**
     * Always cast to ViewClickPhaseEndpoint before use.
     */
    public final garravan.ui.input.phase.NativeClickPhaseEndpoint input;
    public garravan.ui.input.phase.NativePointerCoordinates transform;
    public android.view.MotionEvent rootEvent;
    public int pointerMask;
    /**
     * Local event built in pass 1; each bindMotion recycles it.
     */
    public android.view.MotionEvent localEvent;
    /**
     * Its value is compared with consumed changes in pass 2 and cleared by cancel and
     * when no pointer is pressed.
     */
    public final garravan.ui.runtime.ValueState consumption;
    
    public NativeClickPhaseNode(final android.view.View view, final garravan.ui.input.phase.NativeClickPhaseEndpoint input, final kotlin.jvm.functions.Function1 parentInterested) {
        this.view = view;
        this.parentInterested = parentInterested;
        this.input = input;
        this.consumption = new garravan.ui.runtime.ValueState(null);
    }
    
    @Override()
    public void cancel() {
        ((ViewClickPhaseEndpoint)this.input).input.cancel();
        // With the held change cleared, any consumed change seen in a later pass 2 counts as taken
        // elsewhere.
        this.consumption.value = null;
    }
    
    @Override()
    public void dispatch(final app.garravan.reverb.NativeDragPointerEvent parentEvent, final NativePointerPass pass) {
        final java.util.List parentChanges = parentEvent.changes;
        final int viewWidth = this.view.getWidth();
        final int viewHeight = this.view.getHeight();
        final ViewClickController viewData = ((ViewClickPhaseEndpoint)this.input).input;
        // Integer division recomputed on every pass, so a 101 by 50 view gives a centre of 50, 25.
        viewData.setPointerCenterX(viewWidth / 2);
        viewData.setPointerCenterY(viewHeight / 2);
        // Ordinal 1 delivers touch, 2 reconciles consumption, 0 is ignored, and any other value
        // goes to the helper.
        switch (pass.ordinal()) {
            case 1: {
                // Lazy build: the root event is subset by pointerMask and mapped to local
                // coordinates, then cached until the next bindMotion.
                android.view.MotionEvent localMotion = this.localEvent;
                if (localMotion == null) {
                    final android.view.MotionEvent source = this.rootEvent;
                    if (source == null) {
                        androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
                        return;
                    }
                    localMotion = garravan.ui.input.phase.NativePointerHitTestKt.nativePointerSubset(source, this.pointerMask);
                    final garravan.ui.input.phase.NativePointerCoordinates coordinates = this.transform;
                    if (coordinates == null) {
                        androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
                        return;
                    }
                    localMotion.transform(coordinates.rootToLocal);
                    this.localEvent = localMotion;
                }
                boolean consumed = false;
                // True when any parent change is already consumed; an empty list leaves it false.
                if (!parentChanges.isEmpty()) {
                    final java.util.Iterator iterator = parentChanges.iterator();
                    while (iterator.hasNext()) {
                        if (((app.garravan.reverb.NativeDragPointerChange)iterator.next()).consumption.consumed) {
                            consumed = true;
                            break;
                        }
                    }
                }
                // Wraps the parent event and consumption into the callback handed to touch: whenever
                // the controller takes an event (its down, its up, or a move after a long press), the
                // first change is consumed and held, so an enclosing click host sees it taken.
                final garravan.ui.runtime.ValueState held = this.consumption;
                final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> reportLifetime = owned -> {
                    final app.garravan.reverb.NativeDragPointerChange change = (app.garravan.reverb.NativeDragPointerChange)kotlin.collections.CollectionsKt.first((java.util.List)parentChanges);
                    change.consume();
                    held.value = change;
                    return kotlin.Unit.INSTANCE;
                };
                // Kotlin's first throws on an empty list, so pass 1 needs at least one change.
                final boolean touch = ((Boolean)this.parentInterested.invoke(kotlin.collections.CollectionsKt.first((java.util.List)parentChanges))).booleanValue();
                final android.view.MotionEvent rootEvent = this.rootEvent;
                if (rootEvent == null) {
                    androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
                    return;
                }
                final ViewClickPhaseEndpoint state = (ViewClickPhaseEndpoint)this.input;
                final int classification;
                // getClassification exists only from API 29; older devices report 0.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    classification = rootEvent.getClassification();
                }
                else {
                    classification = 0;
                }
                state.input.touch(localMotion, consumed, reportLifetime, touch, classification);
                break;
            }
            case 2: {
                // Cancel the pointer when a change was consumed by someone else.
                boolean possibleSlop = false;
                // A consumed change other than the held one means another handler took it; with
                // value null, as after cancel, any consumed change counts.
                if (!parentChanges.isEmpty()) {
                    final java.util.Iterator iterator = parentChanges.iterator();
                    while (iterator.hasNext()) {
                        final app.garravan.reverb.NativeDragPointerChange change = (app.garravan.reverb.NativeDragPointerChange)iterator.next();
                        if (change.consumption.consumed) {
                            if (!(change == this.consumption.value)) {
                                possibleSlop = true;
                                break;
                            }
                        }
                    }
                }
                final ViewClickController broadcastUp = ((ViewClickPhaseEndpoint)this.input).input;
                if (possibleSlop) {
                    final app.garravan.reverb.CaptureControlMailbox pointer = broadcastUp.getPointer();
                    // A missing pointer or one whose terminal is already accepted is left alone.
                    if (pointer != null && !pointer.terminalAccepted) {
                        broadcastUp.cancelPointer();
                    }
                }
                boolean pressed = false;
                // When no change is pressed, the held change is dropped so the next gesture starts
                // with nothing held.
                if (!parentChanges.isEmpty()) {
                    final java.util.Iterator iterator2 = parentChanges.iterator();
                    while (iterator2.hasNext()) {
                        if (((app.garravan.reverb.NativeDragPointerChange)iterator2.next()).pressed) {
                            pressed = true;
                            break;
                        }
                    }
                }
                if (!pressed) {
                    this.consumption.value = null;
                    break;
                }
                break;
            }
            case 0: {
                break;
            }
            default: {
                androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                break;
            }
        }
    }
    
    @Override()
    public android.view.View getView() {
        return this.view;
    }
    
    @Override()
    public void bindMotion(final android.view.MotionEvent rootEvent, final garravan.ui.input.phase.NativePointerCoordinates transform, final int pointerMask) {
        final android.view.MotionEvent event = this.localEvent;
        if (event != null) {
            event.recycle();
            this.localEvent = null;
        }
        this.rootEvent = rootEvent;
        this.transform = transform;
        this.pointerMask = pointerMask;
    }
}
