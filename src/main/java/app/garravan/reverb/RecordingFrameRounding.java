/*
 * Two rounding modes, FLOOR and NEAREST.
 */
package app.garravan.reverb;

public enum RecordingFrameRounding {
    FLOOR,
    NEAREST,
}
