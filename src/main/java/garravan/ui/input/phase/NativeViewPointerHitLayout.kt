package garravan.ui.input.phase

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size

/**
 * Geometry a view offers for pointer hit testing; longs hold packed two-value quantities.
 * Kotlin layouts give the typed members and Java layouts the packed ones; each form falls back on
 * the other.
 */
interface NativeViewPointerHitLayout {

    val size: Size
        get() = Size(getSize_RTNFnO0())

    fun getSize_RTNFnO0(): Long = size.packedValue

    val placed: Boolean

    fun withinLayerBounds(local: Offset): Boolean = withinLayerBounds_szfHCVE(local.packedValue)

    fun withinLayerBounds_szfHCVE(screenCoordinate: Long): Boolean = withinLayerBounds(Offset(screenCoordinate))

    fun screenToLocal(screen: Offset): Offset = Offset(screenToLocal_hQBYu9c(screen.packedValue))

    fun screenToLocal_hQBYu9c(screenPosition: Long): Long = screenToLocal(Offset(screenPosition)).packedValue

    val minimumTouchTarget: Size
        get() = Size(getMinimumTouchTarget_RTNFnO0())

    fun getMinimumTouchTarget_RTNFnO0(): Long = minimumTouchTarget.packedValue

    val childrenInHitOrder: List<NativeViewPointerHitLayout>

    val nodes: List<NativeViewPhasePointerNode>

    /** Whether a direct hit here still lets later siblings be hit tested. */
    val shareWithSiblings: Boolean
        get() = false
}
