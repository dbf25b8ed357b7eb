/*
 * Merged teardown steps, chosen by classId: 20 releases an incidents pointer binding's claim on its
 * screen's membership slot; 23 drops the text geometry that a library pointer binding registered.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeIncidentsPointerBinding
import app.garravan.reverb.nativeui.NativeSettingsPointerBinding

class `MainActivity$$ExternalSyntheticLambda3`(
    private val target: Any?,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            20 -> (target as NativeIncidentsPointerBinding).membership.close()
            23 -> {
                val binding = target as NativeSettingsPointerBinding
                (binding.scroll as? AutoCloseable)?.close()
                binding.scroll = null
            }
            else -> throw IllegalArgumentException("MainActivity\$\$ExternalSyntheticLambda3 case $classId")
        }
    }
}
