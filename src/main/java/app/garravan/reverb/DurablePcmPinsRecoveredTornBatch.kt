/*
 * Records a recovered torn batch and decides which files in its chunks directory must stay.
 */
package app.garravan.reverb

import java.io.File

class DurablePcmPinsRecoveredTornBatch(
    val marker: File,
    val revision: DurablePcmPinsTornBatchRevision,
    val storeIdentity: String,
    val chunksIdentity: String,
    val sourceIds: IntArray,
) {
    /**
     * Protects a file when its name is not an unsigned number, its id is listed (binarySearch
     * needs sourceIds sorted), the marker has a live publication, either directory identity
     * changed, or the marker revision differs; a file is unprotected only when it passes every
     * check.
     */
    fun protects(file: File): Boolean {
        val id = file.name.toUIntOrNull() ?: return true
        if (sourceIds.binarySearch(id.toInt()) >= 0) return true
        val chunks = requireNotNull(file.parentFile)
        if (DurablePcmPins.livePublications.containsKey(marker.absolutePath)) return true
        if (
            !fileIdentityMatches(
                chunksIdentity,
                resolvePathIdentity(chunks, PathIdentityKind.DIRECTORY),
            )
        ) {
            return true
        }
        val store = requireNotNull(chunks.parentFile)
        if (
            !fileIdentityMatches(
                storeIdentity,
                resolvePathIdentity(store, PathIdentityKind.DIRECTORY),
            )
        ) {
            return true
        }
        return DurablePcmPins.tornBatchRevision(marker) != revision
    }
}
