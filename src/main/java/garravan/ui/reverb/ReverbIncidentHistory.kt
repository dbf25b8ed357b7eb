/*
 * Holds the loaded incident days, rows and load status; mutation is allowed only once status is
 * READY.
 */
package garravan.ui.reverb

internal data class ReverbIncidentHistory(
    val days: List<ReverbDay> = emptyList(),
    val status: ReverbIncidentLoadStatus = ReverbIncidentLoadStatus.LOADING,
    val rows: List<ReverbIncidentRow> = emptyList(),
) {
    val canMutate: Boolean get() = status == ReverbIncidentLoadStatus.READY
}
