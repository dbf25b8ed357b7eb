/*
 * Presents one ReverbHomeBlobControl view as a pointer hit layout that has no children and one
 * click node. Placement, size and local coordinates are all read live from the view on each call.
 * Size and minimum touch target are returned as two raw float bit patterns packed into one long,
 * width in the high half and height in the low half. The minimum target comes from a supplier that
 * is invoked on every query.
 */
package garravan.ui.reverb.home;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import garravan.ui.input.phase.NativeClickPhaseNode;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;

public final class NativeHomeSwipeSurfaceBlobLayout implements NativeViewPointerHitLayout {
    public final ReverbHomeBlobControl blob;
    public final ReverbHomeBodyOwner$$ExternalSyntheticLambda2 minimumTarget;
    public final NativeWindowPointerCoordinates coordinates;
    public final List nodes;

    @Override
    public List getChildrenInHitOrder() {
        return EmptyList.INSTANCE;
    }

    @Override
    public boolean getPlaced() {
        // Visibility 0 is View.VISIBLE, so a detached blob, or one that is INVISIBLE or GONE,
        // reports as not placed.
        return this.blob.isAttachedToWindow() && this.blob.getVisibility() == 0;
    }

    @Override
    public long getSize_RTNFnO0() {
        // Example: width 2.0 (bits 0x40000000) and height 1.0 (bits 0x3F800000) pack to
        // 0x400000003F800000. The mask stops a height with its sign bit set from spreading ones
        // into the width half.
        ReverbHomeBlobControl blob = this.blob;
        float width = blob.getWidth();
        float height = blob.getHeight();
        // Width and height are packed as float bits into one long.
        return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
    }

    @Override
    public long screenToLocal_hQBYu9c(long position) {
        // The coordinates for the blob are fetched again on every call rather than kept, so the
        // mapping uses the view as it is at call time.
        return this.coordinates.coordinates(this.blob).local_hQBYu9c(position);
    }

    @Override
    public boolean withinLayerBounds_szfHCVE(long position) {
        // Every position counts as inside the layer bounds.
        return true;
    }

    @Override
    public long getMinimumTouchTarget_RTNFnO0() {
        // The supplier runs on each call, so the value can change between queries; a result that
        // is not a Number throws ClassCastException.
        float target = ((Number) this.minimumTarget.invoke()).floatValue();
        // Square target: the same value in both halves.
        return (long) Float.floatToRawIntBits(target) << 32 | Float.floatToRawIntBits(target) & 0xffffffffL;
    }

    @Override
    public List getNodes() {
        return this.nodes;
    }

    public NativeHomeSwipeSurfaceBlobLayout(
        NativeClickPhaseNode phaseNode,
        ReverbHomeBlobControl blob,
        ReverbHomeBodyOwner$$ExternalSyntheticLambda2 minimumTarget,
        NativeWindowPointerCoordinates coordinates
    ) {
        this.blob = blob;
        this.minimumTarget = minimumTarget;
        this.coordinates = coordinates;
        // Built once from phaseNode and returned as-is by getNodes.
        this.nodes = CollectionsKt.listOf(phaseNode);
    }
}
