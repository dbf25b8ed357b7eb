/*
 * Three states for loading incidents: loading, ready or unavailable.
 */
package garravan.ui.reverb;

public enum ReverbIncidentLoadStatus {
    LOADING,
    READY,
    UNAVAILABLE
}
