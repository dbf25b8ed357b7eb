/*
 * Supplies a source node for the tile-delete sheet body at 0f. Kind 0 returns the node itself, and
 * any other kind returns its present value. Both casts throw ClassCastException unless
 * content.actions is ReverbTileDeleteSheetContent.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeActionSheetAccessibility
import garravan.ui.reverb.ReverbPermissionDeniedSheet
import garravan.ui.reverb.ReverbTileDeleteSheetContent

internal class SourceNodeSupplier(
    private val accessibility: NativeActionSheetAccessibility,
    private val content: ReverbPermissionDeniedSheet,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> accessibility.sourceNode((content.actions as ReverbTileDeleteSheetContent).body, 0f)
        else -> accessibility.sourceNode((content.actions as ReverbTileDeleteSheetContent).body, 0f).present
    }
}
