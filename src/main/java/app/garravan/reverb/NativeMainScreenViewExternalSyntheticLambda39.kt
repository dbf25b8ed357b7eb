/*
 * Selector 0 hides the library on a screen that is not closed and asks for a render, returning
 * Unit. Any other selector returns the root of a NativeAppFeedbackHostView.
 */
package app.garravan.reverb

import android.view.ViewGroup
import app.garravan.reverb.nativeui.NativeAppFeedbackHostView

class NativeMainScreenViewExternalSyntheticLambda39(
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
                val currentView = t as NativeAppFeedbackHostView
                return currentView.root
            }
        }
        return kotlin.Unit
    }
}
