/*
 * Routes pointer events for a ViewGroup into a vertical NativeDragPointerRouter that reports drag
 * start, drag and end to the given callbacks. The router receives touch slop and maximum fling
 * velocity as suppliers over the view's ViewConfiguration. Before every dispatch the enabled check
 * is re-read and pushed to the router, so toggling it takes effect on the next event; cancel
 * resets the router.
 */
package garravan.ui.common;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.garravan.reverb.NativeDragAxis;
import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativeDragPointerRouter;
import app.garravan.reverb.NativeDragSink;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

public final class NativeModalDragNode implements NativeViewPhasePointerNode {
    public final Function0 enabled;
    public final ViewConfiguration configuration;
    public final NativeDragPointerRouter router;
    public final ViewGroup view;

    public NativeModalDragNode(
            ViewGroup viewGroup,
            Function0 enabled,
            Function0 onDragStart,
            NativeDragSink onDrag,
            Function1 onDragEnd
    ) {
        super();
        this.view = viewGroup;
        this.enabled = enabled;
        // Read once from the view's context at construction; the two suppliers query it on demand.
        this.configuration = ViewConfiguration.get(viewGroup.getContext());
        this.router = new NativeDragPointerRouter(
                NativeDragAxis.VERTICAL,
                new garravan.ui.common.NativeModalDragNode$$ExternalSyntheticLambda0(this, (byte) 0),
                new garravan.ui.common.NativeModalDragNode$$ExternalSyntheticLambda0(this, (byte) 1),
                onDragStart,
                onDrag,
                null,
                onDragEnd
        );
    }

    @Override
    public final void cancel() {
        this.router.reset();
    }

    @Override
    public final void dispatch(NativeDragPointerEvent change, NativePointerPass pass) {
        this.router.setEnabled(((Boolean) this.enabled.invoke()).booleanValue());
        this.router.dispatch(change, pass);
    }

    @Override
    public final View getView() {
        return this.view;
    }

    public final boolean interested(NativeDragPointerChange change) {
        // When disabled the node reports no interest, and the router is not asked at all.
        return ((Boolean) this.enabled.invoke()).booleanValue() && this.router.interested(change);
    }
}
