/*
 * Makes a SliderBody a phase pointer node: getView returns the slider, every dispatched event and
 * pass goes unchanged to the router, and cancel resets the router.
 */
package app.garravan.reverb;

import android.view.View;

import app.garravan.reverb.nativeui.SliderBody;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

// Hands a SliderBody's pointer phases to its drag router.
public final class NativeDragPhaseNode implements NativeViewPhasePointerNode {

    public final SliderBody view;

    /**
     * Holds all of the drag state; this node keeps none of its own.
     */
    public final NativeDragPointerRouter router;

    public NativeDragPhaseNode(SliderBody view, NativeDragPointerRouter router) {
        this.view = view;
        this.router = router;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        router.dispatch(event, pass);
    }

    @Override
    public void cancel() {
        router.reset();
    }
}
