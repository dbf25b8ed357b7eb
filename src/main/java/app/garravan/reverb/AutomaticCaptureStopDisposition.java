/*
 * How automatic capture stopped: known stop, persistence failure, incident-state failure.
 */
package app.garravan.reverb;

public enum AutomaticCaptureStopDisposition {
    KNOWN_STOP,
    PERSISTENCE_FAILURE,
    INCIDENT_STATE_FAILURE
}
