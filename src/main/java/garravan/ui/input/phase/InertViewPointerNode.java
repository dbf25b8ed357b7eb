package garravan.ui.input.phase;

import android.view.View;

import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;

/**
 * Pointer node over a view that ignores every event it receives: the shield that a panel or a
 * group without a click endpoint puts in its hit layout.
 */
public final class InertViewPointerNode implements NativeViewPhasePointerNode {
    public final View view;

    public InertViewPointerNode(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
    }

    @Override
    public void cancel() {
    }
}
