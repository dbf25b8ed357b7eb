/*
 * Immutable display data for one recording row: texts, selection and expansion flags, and optional
 * group edges.
 */
package app.garravan.reverb.nativeui

data class LibraryRecordingRow(
    val recordingId: String,
    val title: String,
    val subtitle: String,
    val timestamp: String?,
    val selected: Boolean,
    val selectionActive: Boolean,
    val interactionsEnabled: Boolean,
    val edges: ReverbRecordingGroupEdges?,
    val expanded: Boolean,
)
