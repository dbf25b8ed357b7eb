/*
 * Five display states a recording tile can take.
 */
package app.garravan.reverb;

public enum RecordingTileUiState {
    RECORDING,
    ACTIVE,
    AVAILABLE,
    FULL,
    DISABLED
}
