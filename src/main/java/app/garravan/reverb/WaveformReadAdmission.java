/*
 * Three-state marker for a waveform read: pending, claimed or revoked.
 */
package app.garravan.reverb;

public enum WaveformReadAdmission {
    PENDING,
    CLAIMED,
    REVOKED
}
