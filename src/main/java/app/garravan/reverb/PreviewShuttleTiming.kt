/*
 * Holds the timing of one stage within an epoch: its start, elapsed and thread-CPU nanoseconds,
 * and how it ended.
 */
package app.garravan.reverb

internal data class PreviewShuttleTiming(
    val epoch: Long,
    val stage: PreviewShuttleStage,
    val startedAtElapsedRealtimeNanos: Long,
    val elapsedNanos: Long,
    val threadCpuNanos: Long,
    val completed: Boolean,
    val currentAtEnd: Boolean,
    val outputBytes: Int?,
)
