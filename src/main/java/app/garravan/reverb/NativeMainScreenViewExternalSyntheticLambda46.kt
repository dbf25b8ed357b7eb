/*
 * Selector 0 switches a screen that is not closed from the library to the incidents view and asks
 * for a render. Any other selector returns the source node for the permission action's visual.
 */
package app.garravan.reverb

import android.view.ViewGroup
import garravan.ui.reverb.home.PermissionLibraryAction

class NativeMainScreenViewExternalSyntheticLambda46(
    val t: ViewGroup,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                if (!screen.closed) {
                    screen.navigation.showLibrary = false
                    screen.navigation.showIncidents = true
                    screen.requestRender()
                }
            }
            else -> {
                val action = t as PermissionLibraryAction
                // The second argument is 48 scaled by the display density; for example, a density
                // of 3.0 passes 144f.
                return action.host.sourceNode(
                    action.visual,
                    48f * action.environment.theme.density.density,
                )
            }
        }
        return kotlin.Unit
    }
}
