/*
 * Dispatches on classId. Id 0 closes settings on an open screen, id 1 releases input focus and
 * then calls onBack on a settings owner, and any other id returns an action-sheet source node.
 */
package app.garravan.reverb

import garravan.ui.components.NativeActionSheetAccessibility

final class NativeMainScreenViewLambda18(closeable: AutoCloseable, classId: Byte) : Function0<Any?> {

    private val closeable: AutoCloseable

    private val classId: Byte

    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> {
            // The field is typed AutoCloseable, so each branch casts it to the type its id
            // expects, and a mismatch throws ClassCastException.
            val closeable = closeable as NativeMainScreenView
            if (!closeable.closed) {
                closeable.navigation.showSettings = false
                closeable.navigation.settingsBufferTargetCode = -1
                closeable.requestRender()
            }
            Unit
        }
        1 -> {
            val closeable = closeable as NativeSettingsOwner
            closeable.releaseInputFocus.invoke()
            closeable.onBack()
            Unit
        }
        else -> {
            (closeable as NativeActionSheetAccessibility).sourceNode(closeable.handle, closeable.app.minimumTouchTargetPx)
        }
    }

    init {
        this.closeable = closeable
        this.classId = classId
    }
}
