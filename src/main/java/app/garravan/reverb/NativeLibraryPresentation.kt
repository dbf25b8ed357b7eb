package app.garravan.reverb

import app.garravan.reverb.nativeui.LibraryNativeListState

/**
 * One immutable UI snapshot of the library: the list state, the selection summary,
 * the undo notice, and the recordings targeted by the open menu and dialogs.
 */
internal data class NativeLibraryPresentation(
    val list: LibraryNativeListState,
    val recordings: List<RecordingEntity>,
    val hasLoaded: Boolean,
    val loadFailed: Boolean,
    val isRefreshing: Boolean,
    val selectedCount: Int,
    val selectionHasBusyMutation: Boolean,
    val acceptsDeletions: Boolean,
    val undo: NativeLibraryUndoNotice?,
    val menuRecording: RecordingEntity?,
    val renameRecording: RecordingEntity?,
    val infoRecording: RecordingEntity?,
)
