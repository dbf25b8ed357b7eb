/*
 * Acts as a no-argument callback whose behaviour depends on kind. Kind 0 confirms that the
 * directory state of the AtomicFile's base file is durable. Any other kind sets the captured
 * BooleanRef to true.
 */
package app.garravan.reverb

import android.util.AtomicFile
import kotlin.jvm.internal.Ref

internal class RecordingIncidentStoreWriteAtomic3(private val target: Any?, private val kind: Byte) : Function0<Any?> {
    override fun invoke(): Any {
        return when (kind.toInt()) {
            0 -> confirmFileDirectoryStateDurable((target as AtomicFile).baseFile)
            else -> {
                (target as Ref.BooleanRef).element = true
                Unit
            }
        }
    }
}
