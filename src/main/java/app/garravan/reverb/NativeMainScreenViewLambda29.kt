/*
 * Id 0 shows the about dialog on an open screen and returns Unit. Any other id reports whether the
 * action-sheet drag node has a drag target.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeActionSheetDragNode

final class NativeMainScreenViewLambda29(`value`: Any, classId: Byte) : Function0<Any?> {

    private val `value`: Any

    private val classId: Byte

    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> {
            val value = value as NativeMainScreenView
            if (!value.closed) {
                value.navigation.showAboutDialog = true
                value.requestRender()
            }
            Unit
        }
        else -> (value as NativeActionSheetDragNode).state.dragTarget != null
    }

    init {
        this.`value` = value
        this.classId = classId
    }
}
