/*
 * Merged leases, closed by classId: 3 releases an incidents screen's pointer membership slot, but
 * only while the slot still holds this binding's change callback.
 */
package garravan.ui.reverb

import app.garravan.reverb.nativeui.NativeIncidentsScreenView

class ReverbGlyphViewLambda3(
    private val target: Any?,
    private val argument: Any?,
    private val classId: Byte,
) : AutoCloseable {
    override fun close() {
        when (classId.toInt()) {
            3 -> {
                val view = target as NativeIncidentsScreenView
                if (view.pointerMembershipChanged === argument) view.pointerMembershipChanged = null
            }
            else -> throw IllegalArgumentException("ReverbGlyphViewLambda3 case $classId")
        }
    }
}
