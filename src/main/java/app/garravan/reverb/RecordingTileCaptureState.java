/*
 * Capture states shown by the recording tile: UNAVAILABLE, GENERATION_PENDING or RECORDING.
 */
package app.garravan.reverb;

public enum RecordingTileCaptureState {
    UNAVAILABLE,
    GENERATION_PENDING,
    RECORDING;

}
