/*
 * Carries the result of checking one reference root: a revision or null, an unknown flag, batch
 * names, a recovered cleanup and torn batch files.
 */
package app.garravan.reverb

import java.io.File

data class DurablePcmPinsReferenceRootCheck(
    val revision: String?,
    val unknown: Boolean,
    val batches: ArrayList<String>,
    val recovered: RecordingReadCleanup?,
    val tornBatches: ArrayList<File>,
) {
    override fun toString(): String =
        "ReferenceRootCheck(revision=" + revision + ", unknown=" + unknown + ", batches=" + batches +
            ", recovered=" + recovered + ", tornBatches=" + tornBatches + ")"
}
