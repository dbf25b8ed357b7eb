/*
 * Three constants with no fields or behavior, forming a closed set of outcomes.
 */
package app.garravan.reverb;

public enum ExplicitCaptureStopDisposition {
    KNOWN_STOP,
    REJECT_REARMED,
    INCIDENT_STATE_FAILURE
}
