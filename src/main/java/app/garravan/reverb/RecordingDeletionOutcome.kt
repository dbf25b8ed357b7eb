/*
 * What deleting one recording of a batch did: removed outright, only taken out of the MediaStore
 * collection, or left in place.
 */
package app.garravan.reverb

enum class DeletionDispositionKind { REMOVED_COMPLETELY, REMOVED_MEDIASTORE_MEMBERSHIP, RETAINED }

data class RecordingDeletionOutcome(val id: String, val kind: DeletionDispositionKind)
