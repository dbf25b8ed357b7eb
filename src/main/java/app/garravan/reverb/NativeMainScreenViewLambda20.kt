/*
 * Id 0 dismisses the about dialog on an open screen. Any other id builds a plain-text
 * accessibility snapshot of the view.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeActionSheetAccessibilityLambda12
import app.garravan.reverb.nativeui.PlainTextAccessibilitySnapshot

final class NativeMainScreenViewLambda20(view: View, classId: Byte) : Function0<Any?> {

    private val view: View

    private val classId: Byte

    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> {
            val view = view as NativeMainScreenView
            if (!view.closed) {
                view.navigation.showAboutDialog = false
                view.requestRender()
            }
            Unit
        }
        else -> {
            // A null content description becomes an empty string. NativeMainScreenViewLambda12(1),
            // which returns null, and a fresh NativeActionSheetAccessibilityLambda12 fill the
            // snapshot's other two arguments.
            PlainTextAccessibilitySnapshot(
                view.contentDescription?.toString().orEmpty(),
                NativeMainScreenViewLambda12(1),
                NativeActionSheetAccessibilityLambda12(),
            )
        }
    }

    init {
        this.view = view
        this.classId = classId
    }
}
