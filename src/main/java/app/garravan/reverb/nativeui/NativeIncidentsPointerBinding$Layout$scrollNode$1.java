/*
 * Wraps one node of a scroll owner and keeps it live only while that owner is still the binding's
 * current listScroll. Nodes from a replaced or closed list therefore drop out of hit testing. The
 * wrapper built with observesReservation set also mirrors into binding.listHasPointer whether any
 * change in an event is pressed, and clears the flag on cancel.
 */
package app.garravan.reverb.nativeui;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import garravan.ui.input.phase.NativePointerCoordinates;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

public final class NativeIncidentsPointerBinding$Layout$scrollNode$1 implements NativeViewPhasePointerNode {
    public final NativeIncidentsPointerBinding binding;
    public final NativeViewPhasePointerNode delegate;
    public final NativeLibraryScrollOwner owner;
    public final NativeViewPhasePointerNode node;
    public final boolean observesReservation;

    public NativeIncidentsPointerBinding$Layout$scrollNode$1(NativeViewPhasePointerNode node, NativeIncidentsPointerBinding $binding, NativeLibraryScrollOwner owner, boolean observesReservation) {
        this.node = node;
        this.binding = $binding;
        this.owner = owner;
        this.observesReservation = observesReservation;
        this.delegate = node;
    }

    @Override
    public final boolean getAttached() {
        // Compared by identity. Once refresh or close replaces or clears listScroll, this node
        // stays detached for good.
        return this.binding.listScroll == this.owner && this.node.getAttached();
    }

    @Override
    public final View getView() {
        return this.delegate.getView();
    }

    @Override
    public final boolean getShareWithSiblings() {
        return this.delegate.getShareWithSiblings();
    }

    @Override
    public final void bindMotion(MotionEvent event, NativePointerCoordinates coordinates, int changedPointers) {
        this.delegate.bindMotion(event, coordinates, changedPointers);
    }

    @Override
    public final void dispatch(NativeDragPointerEvent event, NativePointerPass phase) {
        event.getClass();
        // The flag is updated only in the INITIAL pass, once per event; other passes are just
        // forwarded.
        if (this.observesReservation && phase == NativePointerPass.INITIAL) {
            // The list holds a pointer while any change in the event is pressed.
            ArrayList list = event.changes;
            boolean pressed = false;
            if (!list.isEmpty()) {
                int i = 0;
                int size = list.size();
                while (i < size) {
                    Object next = list.get(i);
                    i++;
                    if (((NativeDragPointerChange) next).pressed) {
                        pressed = true;
                        break;
                    }
                }
            }
            // With changes [released, pressed] the flag becomes true. With no changes, or with all
            // of them released, it becomes false.
            this.binding.listHasPointer = pressed;
        }
        this.delegate.dispatch(event, phase);
    }

    @Override
    public final void cancel() {
        // A stale node whose owner has been replaced must not clear the flag, since that flag now
        // belongs to the new list's owner.
        if (this.observesReservation && this.binding.listScroll == this.owner) {
            this.binding.listHasPointer = false;
        }
        // node.cancel runs whatever the owner, so the wrapped node always receives the cancel.
        this.node.cancel();
    }
}
