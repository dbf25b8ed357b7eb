/*
 * Holds the per-row display inputs for a library list: selection, blocked and expanded ids, open
 * dialogs and the playing recording.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.RecordingEntity

/**
 * Only ids and flags are stored, so two states with the same values compare equal as a data class.
 */
internal data class NativeLibraryRowState(
    val selectedIds: Set<String>,
    val selectionActive: Boolean,
    val blockedIds: Set<String?>,
    val expandedRecordingId: String?,
    val expandedOwner: Any?,
    val trimRequestRecordingId: String?,
    val screenActive: Boolean,
    val infoRecordingId: String?,
    val renameRecordingId: String?,
    val playingRecording: RecordingEntity?,
    val waveformReadAllowed: Boolean
)
