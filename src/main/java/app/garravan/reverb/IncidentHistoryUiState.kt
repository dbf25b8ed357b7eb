package app.garravan.reverb

/**
 * Defaults to an empty history in the loading state, the value emitted before the first read.
 */
internal data class IncidentHistoryUiState(
    val history: IncidentHistoryPresentation = IncidentHistoryPresentation(emptyList()),
    val status: IncidentHistoryLoadStatus = IncidentHistoryLoadStatus.LOADING,
)
