/*
 * Merged callbacks, chosen by classId: 4 rejects a canonical capture command, claiming its work
 * first so it never runs and then releasing the work's pending token; 12 tells whether the
 * recording settings section still accepts input for its activation.
 */
package app.garravan.reverb

class `MainActivity$$ExternalSyntheticLambda8`(
    private val first: Any?,
    private val second: Any?,
    private val classId: Byte,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (classId.toInt()) {
        4 -> {
            val reject = first as () -> Unit
            val work = second as CaptureCommandWork
            if (work.claimed.compareAndSet(false, true)) {
                try {
                    reject()
                } finally {
                    work.rejected.invoke()
                }
            }
            Unit
        }
        12 -> (first as NativeSettingsSections).owner.acceptsInput((second as NativeSettingsSectionsRecording).activation)
        else -> throw IllegalArgumentException("MainActivity\$\$ExternalSyntheticLambda8 case $classId")
    }
}
