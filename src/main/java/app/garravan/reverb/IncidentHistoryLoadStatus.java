/*
 * Three load states for the incident history, mapped one-to-one onto ReverbIncidentLoadStatus by
 * IncidentHistoryUiState.
 */
package app.garravan.reverb;

public enum IncidentHistoryLoadStatus {
    LOADING,
    READY,
    UNAVAILABLE
}
