/*
 * Which catalogued recordings a pending save still owns: the outputs that saves not yet retired
 * have published, by recording id, with the identity each was published under.
 */
package app.garravan.reverb

/** Published output id to its identity (null while unknown), for every save not yet retired. */
fun pendingSaveOutputIdentities(saves: List<PendingSave>): LinkedHashMap<String, String?> =
    saves.filterNot(PendingSave::terminallyRetired)
        .mapNotNull { save -> save.publishedRecordingId?.let { it to save.publishedRecordingIdentity } }
        .toMap(LinkedHashMap())

/** True when a pending save published this recording: the same id and, where known, the same identity. */
fun RecordingEntity.recordingOwnedByPendingSave(outputs: Map<String, String?>): Boolean =
    id in outputs && outputs[id].let { it == null || it == fileIdentity }
