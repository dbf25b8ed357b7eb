/*
 * Timing of the Home capture controller: how often a running buffer clear's progress is read back
 * from the service (the same 100 ms as ClearPollLoop).
 */
package app.garravan.reverb

internal object CaptureControllerPolicy {
    const val FILE_IO_POLL_INTERVAL_MS = 100L
}
