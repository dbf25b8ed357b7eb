/*
 * Three possible results of a capture stop: DURABLE, FAILED_REARMED and FAILED_UNCERTAIN.
 */
package app.garravan.reverb;

public enum KnownCaptureStopResult {
    DURABLE, FAILED_REARMED, FAILED_UNCERTAIN
}
