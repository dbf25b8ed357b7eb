/*
 * Closed set of library list rows: save-recovery status, a retry action, pending saves, date
 * headers and recordings.
 */
package app.garravan.reverb

sealed class LibraryListItem {
    data class SaveRecoveryStatus(val message: String, val catalog: Boolean) : LibraryListItem()
    object RetryFailedSaves : LibraryListItem()
    data class Pending(val save: PendingSave) : LibraryListItem()
    data class Header(val dateLabel: String) : LibraryListItem()
    data class Recording(val recording: RecordingEntity) : LibraryListItem()
}
