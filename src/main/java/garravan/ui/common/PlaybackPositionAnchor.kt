/*
 * Holds one sampled playback position and the elapsed-realtime time it was taken, so positionAt
 * can extrapolate it forward while playing and isAdvancingAt can tell whether it is still moving.
 */
package garravan.ui.common

data class PlaybackPositionAnchor(
    val positionMillis: Int,
    val sampledAtElapsedRealtimeMillis: Long,
    val playing: Boolean,
    val endMillis: Int,
    val epoch: Long,
    val transportIdentity: Any,
    val startMillis: Int = 0
) {
    /**
     * False when paused, when the sample time is negative (unsampled) or when asked about a time
     * before the sample; otherwise true until the position reaches the end bound.
     */
    fun isAdvancingAt(elapsedRealtimeMillis: Long): Boolean {
        if (!playing || sampledAtElapsedRealtimeMillis < 0L || elapsedRealtimeMillis < sampledAtElapsedRealtimeMillis) {
            return false
        }
        val lowerBound = startMillis.coerceAtLeast(0)
        val upperBound = endMillis.coerceAtLeast(lowerBound)
        return positionAt(elapsedRealtimeMillis) < upperBound
    }

    /**
     * Position at the given elapsed-realtime time, extrapolated from the sample while playing
     * and clamped to the start/end window.
     */
    fun positionAt(elapsedRealtimeMillis: Long): Int {
        val lowerBound = startMillis.coerceAtLeast(0)
        // An end before the start collapses the window to the start point, so coerceIn never gets
        // an inverted range, which would throw.
        val upperBound = endMillis.coerceAtLeast(lowerBound.coerceAtLeast(0))
        val basePosition = positionMillis.coerceIn(lowerBound, upperBound)
        if (
            !playing ||
            sampledAtElapsedRealtimeMillis < 0L ||
            elapsedRealtimeMillis < sampledAtElapsedRealtimeMillis
        ) {
            return basePosition
        }
        val elapsedMillis = elapsedRealtimeMillis - sampledAtElapsedRealtimeMillis
        // The subtraction is done in Long to avoid Int overflow. For example, with a window of
        // 0..10000 and position 4000 sampled at 1000, a query at 3500 gives 6500, and a query at
        // 9000 has elapsed 8000 ≥ 6000 and returns 10000.
        val remainingMillis = upperBound.coerceAtLeast(lowerBound.coerceAtLeast(0)) - basePosition.toLong()
        return if (elapsedMillis >= remainingMillis) {
            upperBound.coerceAtLeast(lowerBound.coerceAtLeast(0))
        } else {
            (basePosition.toLong() + elapsedMillis).toInt()
        }
    }
}
