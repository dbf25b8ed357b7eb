package app.garravan.reverb

import garravan.ui.reverb.ReverbIncidentHistory
import garravan.ui.reverb.ReverbIncidentLoadStatus

/**
 * Defaults to an empty history in the loading state, the value emitted before the first read.
 */
data class IncidentHistoryUiState(
    val history: IncidentHistoryPresentation = IncidentHistoryPresentation(emptyList()),
    val status: IncidentHistoryLoadStatus = IncidentHistoryLoadStatus.LOADING,
) {
    /**
     * Built once from the presentation's days and rows plus the status translated to
     * ReverbIncidentLoadStatus; being a body property, it is left out of equality and toString.
     */
    val nativeHistory = ReverbIncidentHistory(
        history.days,
        when (status) {
            IncidentHistoryLoadStatus.LOADING -> ReverbIncidentLoadStatus.LOADING
            IncidentHistoryLoadStatus.READY -> ReverbIncidentLoadStatus.READY
            IncidentHistoryLoadStatus.UNAVAILABLE -> ReverbIncidentLoadStatus.UNAVAILABLE
        },
        history.rows,
    )
}
