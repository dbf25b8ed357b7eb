/*
 * Adapts a retained Android View to the pointer hit-testing interface. Placement and size are read
 * live from the view, the minimum touch target comes from NativeMinimumTouchTarget, and screen
 * points are mapped to view-local points through NativeWindowPointerCoordinates. Child order and
 * the clip test are functions called on every query, so their results can change without building
 * a new object. The node list is returned exactly as it was passed in.
 */
package garravan.ui.components;

import android.view.View;

import app.garravan.reverb.DurablePcmPinsUnaryLambda;

import java.util.List;

import garravan.ui.common.MergedLambda0;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Offset;
import garravan.ui.graphics.NoiseTextureFunction0;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;

public final class NativeRetainedViewHitLayout implements NativeViewPointerHitLayout {
    public final View view;
    public final NativeWindowPointerCoordinates geometry;
    public final NativeMinimumTouchTarget minimum;
    public final List nodes;
    public final Function0 children;
    public final Function1 clip;

    public NativeRetainedViewHitLayout(View view,
            NativeWindowPointerCoordinates geometry,
            NativeMinimumTouchTarget minimum,
            List nodes,
            Function0 children,
            Function1 clip) {
        this.view = view;
        this.geometry = geometry;
        this.minimum = minimum;
        this.nodes = nodes;
        this.children = children;
        this.clip = clip;
    }

    /** Bits 0x10 and 0x20 of {@code defaults} select the default children and clip. */
    public NativeRetainedViewHitLayout(
            View view,
            NativeWindowPointerCoordinates geometry,
            NativeMinimumTouchTarget minimum,
            List nodes,
            Function0 children,
            MergedLambda0 clip,
            int defaults) {
        // Bits of defaults other than 0x10 and 0x20 are ignored, and when one of those bits is
        // set, the matching argument passed in is discarded.
        this(view, geometry, minimum, nodes,
                (defaults & 0x10) != 0 ? new NoiseTextureFunction0((byte) 7) : children,
                (defaults & 0x20) != 0 ? new DurablePcmPinsUnaryLambda((byte) 28) : clip);
    }

    @Override public boolean getPlaced() {
        // A view that is detached, not yet laid out, INVISIBLE or GONE counts as not placed.
        return view.isAttachedToWindow() && view.isLaidOut()
                && view.getVisibility() == View.VISIBLE;
    }

    @Override public long getSize_RTNFnO0() {
        float width = view.getWidth();
        float height = view.getHeight();
        // Packs both dimensions as float bits into one long.
        return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
    }

    @Override public long getMinimumTouchTarget_RTNFnO0() {
        return minimum.get_RTNFnO0();
    }

    @Override public List getNodes() {
        return nodes;
    }

    @Override public List getChildrenInHitOrder() {
        // The supplier is invoked on each call, and a result that is not a List makes the cast
        // throw.
        return (List) children.invoke();
    }

    @Override
    public boolean withinLayerBounds_szfHCVE(long localPoint) {
        // The packed point is wrapped in an Offset, and clip's result is cast to Boolean and
        // unboxed.
        return (Boolean) clip.invoke(new Offset(localPoint));
    }

    @Override
    public long screenToLocal_hQBYu9c(long screenPoint) {
        // The coordinates object for this view is looked up again on every call instead of being
        // cached.
        return geometry.coordinates(view).local_hQBYu9c(screenPoint);
    }
}
