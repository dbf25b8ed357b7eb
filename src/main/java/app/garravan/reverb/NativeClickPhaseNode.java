/*
 * Turns the pointer phases of one view into calls on the ReverbClickController held by its
 * endpoint; the endpoint must be a ReverbClickPhaseEndpoint, or the casts throw
 * ClassCastException. bindMotion must run before a pass-1 dispatch, because that pass builds a
 * view-local MotionEvent from the bound root event, pointer mask and transform, and throws if any
 * of them is missing. Pass 1 reports the touch along with whether a change is already consumed,
 * whether the parent wants the first change, and a callback that consumes changes. Pass 2 may
 * cancel the press and clears the remembered down change once nothing is pressed. cancel resets
 * both the controller and that memory.
 */
package app.garravan.reverb;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import app.garravan.reverb.nativeui.ReverbClickController;

import java.util.ArrayList;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.NativePointerCoordinates;

// Feeds the pointer phases of a view into the ReverbClickController of its click endpoint.
public final class NativeClickPhaseNode implements NativeViewPhasePointerNode {

    public final View view;

    public final NativeClickPhaseEndpoint input;

    /**
     * Called with the first change of every pass-1 event; its result reaches the controller as
     * parentIntercepts.
     */
    public final Function1/*<? super NativeDragPointerChange, Boolean>*/ parentInterested;

    /**
     * Owned by this node for its whole life; it lets pass 2 tell this node's own consumption of
     * the down change apart from consumption by other handlers.
     */
    public final NativeClickPhaseConsumption consumption;

    /**
     * Borrowed from the caller and only read here, for the subset and for its classification.
     */
    public android.view.MotionEvent rootEvent;

    /**
     * Built lazily in pass 1 and reused by later pass-1 dispatches until the next bindMotion
     * recycles it.
     */
    public MotionEvent localEvent;

    public NativePointerCoordinates transform;

    /**
     * Passed to nativePointerSubset to choose which pointers of the root event go into localEvent.
     */
    public int pointerMask;

    public NativeClickPhaseNode(View view, NativeClickPhaseEndpoint input,
            Function1/*<? super NativeDragPointerChange, Boolean>*/ parentInterested) {
        this.view = view;
        this.input = input;
        this.parentInterested = parentInterested;
        this.consumption = new NativeClickPhaseConsumption();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void bindMotion(android.view.MotionEvent rootEvent, NativePointerCoordinates transform, int pointerMask) {
        // Only the local subset is owned and recycled here; the root event is left alone.
        if (localEvent != null) localEvent.recycle();
        // Nulling it makes the next pass 1 build a fresh subset from the new root event instead of
        // reusing the recycled one.
        localEvent = null;
        this.rootEvent = rootEvent;
        this.transform = transform;
        this.pointerMask = pointerMask;
    }

    @Override
    public void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        handlePointerEvent(event, pass);
    }

    @Override
    public void cancel() {
        ((ReverbClickPhaseEndpoint)input).input.cancel();
        // Without this, a stale down change could keep exempting that change from the
        // consumed-elsewhere check in a later pass 2.
        consumption.downChange = null;
    }

    private void handlePointerEvent(NativeDragPointerEvent pointerEvent, NativePointerPass pass) {
        ArrayList/*<NativeDragPointerChange>*/ changes = pointerEvent.changes;
        // The controller measures from the view's current centre.
        ReverbClickController controller = ((ReverbClickPhaseEndpoint)input).input;
        // Integer division, so a view 101 pixels wide gives a centre of 50.
        controller.pointerCenterX = view.getWidth() / 2;
        controller.pointerCenterY = view.getHeight() / 2;
        // Ordinal 0 does nothing beyond the centre update above; any ordinal above 2 throws.
        switch (pass.ordinal()) {
            case 0: {
                break;
            }
            case 1: {
                {
                    // Build the view-local subset of the root event once per bound motion.
                    if (localEvent == null) {
                        android.view.MotionEvent rootEvent = this.rootEvent;
                        if (rootEvent == null) throw new IllegalStateException("Required value was null.");
                        MotionEvent event = NativeMotionEventSubsetKt.nativePointerSubset(rootEvent, pointerMask);
                        NativePointerCoordinates transform = this.transform;
                        if (transform == null) throw new IllegalStateException("Required value was null.");
                        // Maps the subset's coordinates from the root event's space into this
                        // view's space before the controller reads them.
                        event.transform(transform.rootToLocal);
                        localEvent = event;
                    }
                    boolean hasSubSessionWillBeConsumedInPass;
                    {
                        // Becomes true when a change was consumed before this node's pass 1 ran,
                        // for example by a child.
                        boolean anyConsumed = false;
                        if (!changes.isEmpty()) {
                            int size = changes.size();
                            for (int i = 0; i < size; i++) {
                                final Object element = changes.get(i);
                                NativeDragPointerChange item = (NativeDragPointerChange) element;
                                if (item.consumption.consumed) {
                                    anyConsumed = true;
                                    break;
                                }
                            }
                        }
                        hasSubSessionWillBeConsumedInPass = anyConsumed;
                    }
                    // The controller calls this to settle consumption: true consumes every change,
                    // false consumes only the first.
                    Function1/*<Boolean, Unit>*/ reportHandlingChildState = (childHandled) -> {
                        if (((Boolean)childHandled).booleanValue()) {
                            // Consume every change of the event.
                            ArrayList allChanges = pointerEvent.changes;
                            int size = allChanges.size();
                            for (int i = 0; i < size; i++) {
                                ((NativeDragPointerChange) allChanges.get(i)).consume();
                            }
                        } else {
                            // Consume only the first change.
                            NativeDragPointerChange firstChange = (NativeDragPointerChange)CollectionsKt.firstOrNull(pointerEvent.changes);
                            if (firstChange != null) {
                                firstChange.consume();
                                // Remember it only when it is the change that went down.
                                if (firstChange.getChangedToDown()) consumption.downChange = firstChange;
                            }
                        }
                        return Unit.INSTANCE;
                    };
                    // CollectionsKt.first throws NoSuchElementException on an empty list, so pass
                    // 1 needs at least one change.
                    boolean parentIntercepts = ((Boolean)parentInterested.invoke((NativeDragPointerChange)CollectionsKt.first(changes))).booleanValue();
                    android.view.MotionEvent rootEvent = this.rootEvent;
                    if (rootEvent == null) throw new IllegalStateException("Required value was null.");
                    // getClassification exists only from API 29, so older devices always pass 0.
                    int classification = android.os.Build.VERSION.SDK_INT >= 29 ? rootEvent.getClassification() : 0;
                    ((ReverbClickPhaseEndpoint)input).input.touch(localEvent, hasSubSessionWillBeConsumedInPass, reportHandlingChildState, parentIntercepts, classification);
                }
                break;
            }
            case 2: {
                {
                    // A change consumed by someone other than this node's own down change.
                    boolean ignoreNextUp;
                    {
                        // If the only consumed change is this node's own down change, the flag
                        // stays false and the press survives.
                        boolean consumedElsewhere = false;
                        if (!changes.isEmpty()) {
                            int size = changes.size();
                            for (int i = 0; i < size; i++) {
                                final Object element = changes.get(i);
                                NativeDragPointerChange item = (NativeDragPointerChange) element;
                                if (item.consumption.consumed && item != consumption.downChange) {
                                    consumedElsewhere = true;
                                    break;
                                }
                            }
                        }
                        ignoreNextUp = consumedElsewhere;
                    }
                    ReverbClickController clickController = ((ReverbClickPhaseEndpoint)input).input;
                    if (ignoreNextUp) {
                        // Drop the press unless its long press has already fired.
                        ReverbClickController.PointerGesture pointer = clickController.pointer;
                        // A press whose long press has already fired is kept, even when another
                        // handler took the change.
                        if (pointer != null && !pointer.getLongTriggered()) clickController.cancelPointer();
                    }
                    // Set when any change is still pressed.
                    boolean isDown = false;
                    if (!changes.isEmpty()) {
                        int size = changes.size();
                        for (int i = 0; i < size; i++) {
                            final Object element = changes.get(i);
                            NativeDragPointerChange it = (NativeDragPointerChange) element;
                            if (it.pressed) {
                                isDown = true;
                                break;
                            }
                        }
                    }

                    // The tracked down change is forgotten only once no pointer is pressed.
                    if (isDown) return;
                    // Reached only after the loop found no pressed change, so an up with one
                    // finger still down keeps the remembered change.
                    consumption.downChange = null;
                }
                break;
            }
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
    }
}
