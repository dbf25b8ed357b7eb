/*
 * Selector 0 returns the main screen's display density. Any other selector returns whether the
 * permission action's glyph node is not hidden, passing 0f to sourceNode.
 */
package app.garravan.reverb

import android.view.ViewGroup
import garravan.ui.reverb.home.PermissionLibraryAction

class NativeMainScreenViewExternalSyntheticLambda4(
    val t: ViewGroup,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                return screen.environment.theme.density.density
            }
        }
        val action = t as PermissionLibraryAction
        return !action.host.sourceNode(action.glyph, 0f).hidden
    }
}
