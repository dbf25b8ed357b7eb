/*
 * Carries the changes of one pointer event together with the node's origin on screen, the primary
 * mouse button state, and the dispatch state. equals, hashCode and toString cover all four fields,
 * and the origin is compared as a packed Offset. isDown decides whether the event as a whole is a
 * fresh press.
 */
package app.garravan.reverb;

import java.util.ArrayList;

import garravan.ui.geometry.Offset;

public final class NativeDragPointerEvent {

    /**
     * Stored as given, with no copy made, so handlers that consume these changes change the same
     * objects other holders see.
     */
    public final ArrayList<NativeDragPointerChange> changes;

    public final long nodeOriginOnScreen;

    public final NativePointerDispatchState dispatchState;

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof NativeDragPointerEvent)) {
            return false;
        }
        final NativeDragPointerEvent otherTyped = (NativeDragPointerEvent)object;
        if (!(changes.equals(otherTyped.changes))) {
            return false;
        }
        if (!(Offset.equals_impl0(nodeOriginOnScreen, otherTyped.nodeOriginOnScreen))) {
            return false;
        }
        if (!(primaryMouseButtonPressed == otherTyped.primaryMouseButtonPressed)) {
            return false;
        }
        if (!(dispatchState == otherTyped.dispatchState)) {
            return false;
        }
        return true;
    }

    public final boolean primaryMouseButtonPressed;

    @Override
    public final int hashCode() {
        var result = changes.hashCode();
        result = 31 * result + (Offset.hashCode_impl(nodeOriginOnScreen));
        result = 31 * result + (Boolean.hashCode(primaryMouseButtonPressed));
        result = 31 * result + (dispatchState.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "NativeDragPointerEvent(changes="+ changes + ", nodeOriginOnScreen="+ Offset.toString_impl(nodeOriginOnScreen) + ", primaryMouseButtonPressed="+ primaryMouseButtonPressed + ", dispatchState="+ dispatchState + ")";
    }

    public NativeDragPointerEvent(ArrayList<NativeDragPointerChange> changes, long nodeOriginOnScreen, boolean primaryMouseButtonPressed, NativePointerDispatchState dispatchState) {
        this.changes = changes;
        this.nodeOriginOnScreen = nodeOriginOnScreen;
        this.primaryMouseButtonPressed = primaryMouseButtonPressed;
        this.dispatchState = dispatchState;
    }

    // True when every change has just gone down; events made only of type-2 pointers also need the
    // primary mouse button.
    public final boolean isDown() {
        // An empty event never counts as a press.
        if (changes.isEmpty()) {
            return false;
        }
        boolean allTypeTwo = true;
        int size = changes.size();
        for (int i = 0; i < size; i++) {
            final Object element = changes.get(i);
            NativeDragPointerChange it = (NativeDragPointerChange) element;
            if (it.type != 2) {
                allTypeTwo = false;
                break;
            }
        }
        boolean lResult;
        // Example: two type-2 changes that both just went down, with the primary button not
        // pressed, give false. If any change has another type, the button state is ignored.
        if (allTypeTwo) {
            lResult = primaryMouseButtonPressed;
        } else {
            lResult = true;
        }

        boolean allChangedToDown = true;
        // Reuses the size read by the first loop; the list is not re-read in between.
        for (int i = 0; i < size; i++) {
            final Object element = changes.get(i);
            NativeDragPointerChange it = (NativeDragPointerChange) element;
            if (!it.getChangedToDown()) {
                allChangedToDown = false;
                break;
            }
        }

        return lResult && allChangedToDown;
    }
}
