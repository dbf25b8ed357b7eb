/*
 * Holds the loaded incident days, rows and load status; mutation is allowed only once status is
 * READY.
 */
package garravan.ui.reverb

import app.garravan.reverb.IncidentPresentation

data class ReverbIncidentHistory(
    val days: List<ReverbIncidentDay> = emptyList(),
    val status: ReverbIncidentLoadStatus = ReverbIncidentLoadStatus.LOADING,
    val rows: List<IncidentPresentation> = emptyList(),
) {
    val canMutate: Boolean get() = status == ReverbIncidentLoadStatus.READY
}
