/*
 * Selector 0 opens the about dialog on a screen that is not closed. Selector 1 reports whether the
 * permission action's visual node is shown. Any other value reports whether a paragraph view is
 * exposed to accessibility.
 */
package app.garravan.reverb

import garravan.ui.text.view.ParagraphView

import android.view.View
import garravan.ui.reverb.home.PermissionLibraryAction

class NativeMainScreenViewExternalSyntheticLambda45(
    val t: View,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                if (!screen.closed) {
                    screen.navigation.showAboutDialog = true
                    screen.requestRender()
                }
            }
            1 -> {
                val action = t as PermissionLibraryAction
                return !action.host.sourceNode(action.visual, 0f).hidden
            }
            else -> {
                val pair = t as ParagraphView
                // A null callback and a result other than true both count as not exposed.
                return pair.accessibilityExposed?.invoke() == true
            }
        }
        return kotlin.Unit
    }
}
