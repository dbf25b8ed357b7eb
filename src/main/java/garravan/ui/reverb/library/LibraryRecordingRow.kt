/*
 * Immutable state for one recording row, combining its identity and display text with flags for
 * selection, interaction, expansion and playback, plus optional group edges.
 */
package garravan.ui.reverb.library

import garravan.ui.components.NativeGroupEdges

data class LibraryRecordingRow(
    val recordingId: String,
    val title: String,
    val subtitle: String,
    val timestamp: String?,
    val selected: Boolean,
    val selectionActive: Boolean,
    val interactionsEnabled: Boolean,
    val edges: NativeGroupEdges?,
    val expanded: Boolean,
    val activationLabel: String?,
    val isPlaying: Boolean,
)
