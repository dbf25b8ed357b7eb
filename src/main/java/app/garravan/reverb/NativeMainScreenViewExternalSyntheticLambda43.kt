/*
 * Selector 0 returns the hit layouts of the screen's permission content, or an empty list when
 * there is no content. Any other selector performs a click on the permission action's visual and
 * returns Unit.
 */
package app.garravan.reverb

import android.view.ViewGroup
import garravan.ui.reverb.home.PermissionLibraryAction

class NativeMainScreenViewExternalSyntheticLambda43(
    val t: ViewGroup,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                val content = screen.permissionContent
                return content?.hitLayouts ?: kotlin.collections.emptyList<Any?>()
            }
        }
        val action = t as PermissionLibraryAction
        action.visual.performClick()
        return kotlin.Unit
    }
}
