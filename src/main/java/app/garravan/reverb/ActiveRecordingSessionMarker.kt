/*
 * Holds an armed session's process id and start time, arm times, package update time and boot
 * count.
 */
package app.garravan.reverb

internal data class ActiveRecordingSessionMarker(
    val armed: Boolean,
    val pid: Int,
    val processStartElapsedRealtimeMillis: Long,
    val armedAtMillis: Long,
    val armedElapsedRealtimeMillis: Long,
    val packageLastUpdateTimeMillis: Long,
    val bootCount: Int
)
