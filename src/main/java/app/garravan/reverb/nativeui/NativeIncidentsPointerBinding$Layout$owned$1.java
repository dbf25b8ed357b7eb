/*
 * Wraps a pointer node so that it counts as attached only while three things hold: its Layout is
 * not retired, the Layout's target is still a visible descendant of the incidents content, and the
 * wrapped node itself reports attached. Every other call is forwarded unchanged. Click, shield and
 * scroll nodes are all wrapped this way, so retiring a Layout or closing the binding removes them
 * from hit testing without touching the nodes themselves.
 */
package app.garravan.reverb.nativeui;

import android.view.MotionEvent;
import android.view.View;

import app.garravan.reverb.NativeDragPointerEvent;
import garravan.ui.input.phase.NativePointerCoordinates;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

public final class NativeIncidentsPointerBinding$Layout$owned$1 implements NativeViewPhasePointerNode {
    public final NativeIncidentsPointerBinding binding;
    public final NativeViewPhasePointerNode delegate;
    public final NativeIncidentsPointerBinding$Layout layout;
    public final NativeViewPhasePointerNode node;

    public NativeIncidentsPointerBinding$Layout$owned$1(NativeViewPhasePointerNode node, NativeIncidentsPointerBinding$Layout layout, NativeIncidentsPointerBinding $binding) {
        this.node = node;
        this.layout = layout;
        this.binding = $binding;
        // delegate and node hold the same instance.
        this.delegate = node;
    }

    @Override
    public final boolean getAttached() {
        return !this.layout.retired && this.binding.sourceAttached(this.layout.target) && this.node.getAttached();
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
        this.delegate.dispatch(event, phase);
    }

    @Override
    public final void cancel() {
        this.delegate.cancel();
    }
}
