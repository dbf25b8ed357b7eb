package garravan.ui.reverb

import garravan.ui.common.PlaybackPositionAnchor

/** One range-editor presentation value. */
internal data class ReverbRangeEditorSnapshot(
val startSeconds: Float,
val endSeconds: Float,
val durationSeconds: Float,
val lastTarget: RangeEditTarget,
val snapshotReady: Boolean,
val durationActionAvailable: Boolean,
val selectionDurationEditing: Boolean,
val isPlaying: Boolean,
val canExport: Boolean,
val playbackAnchor: PlaybackPositionAnchor?
)
