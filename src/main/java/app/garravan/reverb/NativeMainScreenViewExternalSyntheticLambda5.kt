/*
 * Selector 0 returns whether home gestures are enabled on the screen. Any other selector unwraps
 * the permission-denied dialog's sheet and returns whether the accessibility node for its message
 * is present.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbPermissionDeniedDialog
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.reverb.ReverbPermissionDeniedSheet
import garravan.ui.text.view.ParagraphView

class NativeMainScreenViewExternalSyntheticLambda5(
    val t: AutoCloseable,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                return screen.navigation.homeGesturesEnabled
            }
        }
        val sheet = (t as ReverbPermissionDeniedDialog).sheet as ReverbPermissionDeniedSheet
        // Each cast throws ClassCastException if the sheet, its host or its message has a
        // different type.
        return (sheet.host as NativeActionSheetContentContext).accessibility.sourceNode(sheet.message as ParagraphView, 0f).present
    }
}
