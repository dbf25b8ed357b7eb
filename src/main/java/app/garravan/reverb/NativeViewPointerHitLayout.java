package app.garravan.reverb;

import java.util.List;

/**
 * Geometry a view offers for pointer hit testing; longs hold packed two-value quantities.
 */
public interface NativeViewPointerHitLayout {

    long getSize_RTNFnO0();

    boolean getPlaced();

    boolean withinLayerBounds_szfHCVE(long screenCoordinate);

    long screenToLocal_hQBYu9c(long screenPosition);

    long getMinimumTouchTarget_RTNFnO0();

    List getChildrenInHitOrder();

    List getNodes();
}
