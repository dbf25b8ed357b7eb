/*
 * Groups the pointer changes of one frame with whether the primary mouse button was pressed. Each
 * frame gets a new NativePointerDispatchState that starts with suppressMovementConsumption false.
 */
package app.garravan.reverb;

import java.util.ArrayList;

public final class NativeRootPointerFrame {
    public final NativePointerDispatchState dispatchState;
    public final boolean primaryMouseButtonPressed;
    public final ArrayList<NativeRootPointerChange> changes;

    public NativeRootPointerFrame(ArrayList<NativeRootPointerChange> changes, boolean primaryMouseButtonPressed) {
        // The list is kept by reference, not copied.
        this.changes = changes;
        this.primaryMouseButtonPressed = primaryMouseButtonPressed;
        NativePointerDispatchState nativePointerDispatchState = new NativePointerDispatchState();
        nativePointerDispatchState.suppressMovementConsumption = false;
        this.dispatchState = nativePointerDispatchState;
    }
}
