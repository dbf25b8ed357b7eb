/*
 * Hit-test geometry of one view in an action sheet: it is placed while the sheet enables hit
 * testing and the view is attached and visible, maps screen points into the view through the
 * sheet's pointer coordinates, and contains a point inside the view's bounds unless a contains
 * test is given. Children and nodes are those passed in; children are read on every query.
 */
package app.garravan.reverb.nativeui

import android.view.View
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

class NativeActionSheetHitLayout(
    val view: View,
    private val geometry: NativeWindowPointerCoordinates,
    private val enabled: () -> Boolean,
    override val nodes: List<NativeViewPhasePointerNode>,
    private val children: () -> List<NativeViewPointerHitLayout> = { emptyList() },
    private val contains: ((Offset) -> Boolean)? = null,
    override val minimumTouchTarget: Size = Size(0f, 0f),
) : NativeViewPointerHitLayout {
    override val placed: Boolean
        get() = enabled() && view.isAttachedToWindow && view.visibility == View.VISIBLE

    override val size: Size
        get() = Size(view.width.toFloat(), view.height.toFloat())

    override val childrenInHitOrder: List<NativeViewPointerHitLayout>
        get() = children()

    override fun screenToLocal(screen: Offset): Offset =
        Offset(geometry.coordinates(view).local_hQBYu9c(screen.packedValue))

    override fun withinLayerBounds(local: Offset): Boolean =
        contains?.invoke(local)
            ?: (local.x >= 0f && local.y >= 0f && local.x < view.width && local.y < view.height)
}
