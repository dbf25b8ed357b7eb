/*
 * Lists the four states the capture buffer can be in.
 */
package app.garravan.reverb;

public enum CaptureBufferUiState { READY, RECORDING, FILLED, DISABLED }
