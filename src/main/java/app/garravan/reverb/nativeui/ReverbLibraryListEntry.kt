/*
 * One row of the library list as ReverbLibraryListView's adapter sees it: a header, a pending
 * save, the retry action, the footer or a recording, keyed and with the stable id that makeEntry
 * kept. Recording entries also carry the row model and the inline state that presentation adds.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.InlinePlaybackRowOwner
import app.garravan.reverb.PendingSave
import app.garravan.reverb.RecordingEntity
import garravan.ui.components.NativeGroupEdges
import garravan.ui.reverb.library.LibraryRecordingRow

data class Entry(
    val key: String,
    val stableId: Long,
    val header: String? = null,
    val alwaysCompactHeader: Boolean = false,
    val retryFailedSaves: Boolean = false,
    val footer: Boolean = false,
    val pendingSave: PendingSave? = null,
    val recording: RecordingEntity? = null,
    val edges: NativeGroupEdges? = null,
    val row: LibraryRecordingRow? = null,
    val expandedOwner: InlinePlaybackRowOwner? = null,
    val waveformReadAllowed: Boolean = false,
    val trimRequested: Boolean = false,
    val screenActive: Boolean = false,
    /** The info panel is open on this recording. */
    val info: Boolean = false,
    val rename: Boolean = false,
    /** Another recording's info or rename panel is open, so this row is hidden behind it. */
    val modalHidden: Boolean = false,
)

/** The adapter's rows in display order. */
class AdapterEntries : ArrayList<Entry>()
