/*
 * Outcomes of waiting for audio thread shutdown: completed, queued, rejected.
 */
package app.garravan.reverb;

public enum AudioThreadShutdownWaitResult {
    COMPLETED,
    QUEUED_PENDING,
    REJECTED
}
