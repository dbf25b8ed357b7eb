/*
 * Holds one immutable snapshot of what the library list needs to draw: rows, selection, in-flight
 * and busy ids, expanded playback owner, open dialogs and current playback. Data class equality
 * makes snapshots with the same values compare equal.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.InlinePlaybackRowOwner
import app.garravan.reverb.RecordingEntity

internal data class LibraryNativeListState(
    val items: List<RecordingEntity>,
    val selectedIds: Set<String>,
    val selectionActive: Boolean,
    val activeMutationIds: Set<String>,
    val localOperationBusyIds: Set<String>,
    val expandedOwner: InlinePlaybackRowOwner?,
    val trimRequestRecordingId: String?,
    val screenActive: Boolean,
    val infoRecordingId: String?,
    val renameRecordingId: String?,
    val playingRecording: RecordingEntity?,
    val waveformReadAllowed: Boolean,
)
