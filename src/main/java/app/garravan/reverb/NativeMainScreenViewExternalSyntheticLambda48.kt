/*
 * Selector 0 hides the library on a screen that is not closed and asks for a render. Any other
 * selector returns whether the permission action's visual node is not hidden, querying sourceNode
 * with 0f.
 */
package app.garravan.reverb

import android.view.ViewGroup
import garravan.ui.reverb.home.PermissionLibraryAction

class NativeMainScreenViewExternalSyntheticLambda48(
    val t: ViewGroup,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                if (!screen.closed) {
                    screen.navigation.showLibrary = false
                    screen.requestRender()
                }
            }
            else -> {
                val action = t as PermissionLibraryAction
                return !action.host.sourceNode(action.visual, 0f).hidden
            }
        }
        return kotlin.Unit
    }
}
