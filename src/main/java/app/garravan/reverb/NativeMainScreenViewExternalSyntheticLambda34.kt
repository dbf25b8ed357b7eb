/*
 * Holds a target view and a selector byte. Selector 0 takes a list of recordings and stores it on
 * the main screen, returning Unit. Any other selector maps a view from the permission content to
 * the view that represents it: allow becomes its accessibility view, libraryAction becomes its
 * visual, and any other view comes back unchanged.
 */
package app.garravan.reverb

import android.view.View
import android.view.ViewGroup
import garravan.ui.reverb.home.PermissionContent

class NativeMainScreenViewExternalSyntheticLambda34(
    val t: ViewGroup,
    val id: Byte,
) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        when (id.toInt()) {
            0 -> {
                val list = p1 as List<RecordingEntity>
                val screen = t as NativeMainScreenView
                // The generation is bumped only when the new list is unequal to the stored one, so
                // delivering an equal list again triggers no refresh.
                if (screen.librarySnapshot != list) {
                    screen.libraryRefreshGeneration += 1
                    screen.librarySnapshot = list
                }
            }
            else -> {
                val content = t as PermissionContent
                var view = p1 as View
                return if (view === content.allow) {
                    content.allow.accessibilitySemanticView
                } else {
                    if (view === content.libraryAction) {
                        view = content.libraryAction.visual
                    }
                    view
                }
            }
        }
        return kotlin.Unit
    }
}
