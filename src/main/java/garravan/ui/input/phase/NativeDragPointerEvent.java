/*
 * Groups the changes of one dispatch with the node's screen origin, a primary mouse button flag
 * and a dispatch state object. equals and hashCode cover all four fields, and equals compares
 * dispatchState by identity. isDown checks that every change just went down, and when all changes
 * have type 2 it also requires the button flag.
 */
package garravan.ui.input.phase;

public final class NativeDragPointerEvent {
    public final java.util.ArrayList changes;
    public final long nodeOriginOnScreen;
    public final boolean primaryMouseButtonPressed;
    /**
     * Compared by identity in equals, not with its own equals.
     */
    public final app.garravan.reverb.FlacEncoderFinalizer dispatchState;
    
    public NativeDragPointerEvent(final java.util.ArrayList changes, final long nodeOriginOnScreen, final boolean primaryMouseButtonPressed, final app.garravan.reverb.FlacEncoderFinalizer dispatchState) {
        super();
        this.changes = changes;
        this.nodeOriginOnScreen = nodeOriginOnScreen;
        this.primaryMouseButtonPressed = primaryMouseButtonPressed;
        this.dispatchState = dispatchState;
    }
    
    @Override()
    public boolean equals(final Object other) {
        if ((this == other)) {
            return true;
        }
        if ((!(other instanceof garravan.ui.input.phase.NativeDragPointerEvent))) {
            return false;
        }
        final garravan.ui.input.phase.NativeDragPointerEvent event = (garravan.ui.input.phase.NativeDragPointerEvent)other;
        // List equality, so the same changes in a different order are unequal.
        if ((!this.changes.equals(event.changes))) {
            return false;
        }
        if ((!garravan.ui.geometry.Offset.equals_impl0(nodeOriginOnScreen, event.nodeOriginOnScreen))) {
            return false;
        }
        if ((this.primaryMouseButtonPressed != event.primaryMouseButtonPressed)) {
            return false;
        }
        return (this.dispatchState == event.dispatchState);
    }
    
    @Override()
    public int hashCode() {
        // Combines the same four fields equals compares, using 31 as the multiplier.
        int result = this.changes.hashCode();
        result = (31 * result);
        result = androidx.core.content.FileProvider$$ExternalSyntheticOutline0.m(androidx.core.content.FileProvider$$ExternalSyntheticOutline0.m(nodeOriginOnScreen, result, 31), 31, this.primaryMouseButtonPressed);
        return ((result) + this.dispatchState.hashCode());
    }
    
    /**
     * True when every change went down; if all changes come from a mouse, the primary button must
     * also be pressed.
     */
    public final boolean isDown() {
        java.util.ArrayList changes = this.changes;
        // An event with no changes is never down.
        if (changes.isEmpty()) {
            return false;
        }
        Object any;
        // First scan looks for a change whose type is not 2; when none is found, every change is
        // type 2 and the primary button must be pressed.
        if ((!changes.isEmpty())) {
            final java.util.Iterator iterator = changes.iterator();
            do {
                if ((!iterator.hasNext())) {
                    any = (java.lang.Object)null;
                    break;
                }
                final Object element = iterator.next();
                if (((garravan.ui.input.phase.NativeDragPointerChange)element).type != 2) {
                    any = element;
                    break;
                }
            } while (true);
        }
        else {
            any = (java.lang.Object)null;
        }
        if (any == null) {
            if ((!this.primaryMouseButtonPressed)) {
                return false;
            }
        }
        // Second scan looks for a change that did not just go down; two changes with pressed true
        // and previouslyPressed false leave null and return true, while one change already held
        // from before returns false.
        if ((!changes.isEmpty())) {
            final java.util.Iterator iterator = changes.iterator();
            do {
                if ((!iterator.hasNext())) {
                    any = (java.lang.Object)null;
                    break;
                }
                final Object element = iterator.next();
                if ((!((garravan.ui.input.phase.NativeDragPointerChange)element).getChangedToDown())) {
                    any = element;
                    break;
                }
            } while (true);
        }
        else {
            any = (java.lang.Object)null;
        }
        return (any == null);
    }
    
    @Override()
    public java.lang.String toString() {
        // The packed origin is formatted through Offset.toString_impl rather than shown as a raw
        // long.
        final java.lang.String origin = garravan.ui.geometry.Offset.toString_impl(nodeOriginOnScreen);
        return (("NativeDragPointerEvent(changes=" + this.changes + ", nodeOriginOnScreen=" + origin + ", primaryMouseButtonPressed=" + this.primaryMouseButtonPressed + ", " + "dispatchState=" + this.dispatchState + ")"));
    }
}
