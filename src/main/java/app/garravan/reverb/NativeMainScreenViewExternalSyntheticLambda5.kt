package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbPermissionDeniedDialog

class NativeMainScreenViewExternalSyntheticLambda5(
    val t: AutoCloseable,
    val id: Byte,
) : Function0<Any?> {
    /**
     * Id 0 reports whether home gestures are enabled; any other id reports whether the dialog
     * message node is present.
     */
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                return screen.navigation.homeGesturesEnabled
            }
        }
        val dialog = t as ReverbPermissionDeniedDialog
        return dialog.host.accessibility.sourceNode(dialog.message, 0f).present
    }
}
