/*
 * Adopts a supplied recordings list only while no deletions are pending and it differs from the
 * current rows, then reconciles selection and transient rows from the old and new id maps.
 */
package app.garravan.reverb

internal fun NativeLibraryController.launchInitialEffect(
  initialRecordings: List<RecordingEntity>,
) {
  val initialSnapshot = librarySnapshotWithoutWaveformTrust(initialRecordings)
  if (pendingDeletions.isEmpty() && initialSnapshot != librarySnapshotWithoutWaveformTrust(recordings)) {
    val previousById = recordings.associateByTo(LinkedHashMap<String, RecordingEntity>(), RecordingEntity::id)
    // An empty list never clears rows that are already shown.
    if (initialSnapshot.isNotEmpty() || recordings.isEmpty()) {
      recordings = initialSnapshot
    }
    hasLoaded = false
    val currentById = recordings.associateByTo(LinkedHashMap<String, RecordingEntity>(), RecordingEntity::id)
    reconcileSelection(currentById)
    reconcileTransientRecordings(previousById, currentById)

    if (input.active) {
      refresh(showSpinner = false)
    }
  }
}
