/*
 * Two-value enum distinguishing INCIDENT from PENDING.
 */
package app.garravan.reverb;

public enum RecordingExitDisposition {
    INCIDENT,
    PENDING,
}
