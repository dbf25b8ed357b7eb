/*
 * Handles a one-value status update picked by classId. Id 0 stores a nullable save status and
 * publishes, returning Unit; any other id returns the present value of the View's accessibility
 * source node.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeActionSheetAccessibility

class NativeCaptureUiOwnerStatusCallback(
    private val classId: Byte,
    private val target: AutoCloseable
) : (Any?) -> Any? {
    override fun invoke(current: Any?): Any? {
        when (classId) {
            0.toByte() -> {
                val owner = target as NativeCaptureUiOwner
                owner.saveStatus = current as CaptureSaveStatus?
                owner.publish()
            }
            else -> return ((target as NativeActionSheetAccessibility).sourceNode(current as View, 0f)).present
        }
        return Unit
    }
}
