/*
 * The accessibility facts of the tile delete sheet's body text, chosen by classId: 0 gives the
 * body's source node, 1 whether that node is present. The result type is the one the caller asks
 * for.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeActionSheetAccessibility
import garravan.ui.reverb.ReverbPermissionDeniedSheet
import garravan.ui.reverb.ReverbTileDeleteSheetContent

internal class NativeSettingsTileDeleteSheetAccessibilityCallback<T>(
    private val accessibility: NativeActionSheetAccessibility,
    private val content: ReverbPermissionDeniedSheet,
    private val classId: Int,
) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T {
        val node = accessibility.sourceNode((content.actions as ReverbTileDeleteSheetContent).body, 0f)
        return (if (classId == 0) node else node.present) as T
    }
}
