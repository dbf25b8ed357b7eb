/*
 * Timings of the incidents loading spinner: one revolution per duration (scaled by the animator
 * duration scale), and a sweep cycle of grow, hold, shrink and rest phases, each of one unit, so
 * the secondary phase runs over twice the cycle count times two units. The arc never drops below
 * the minimum sweep and grows to a full turn.
 */
package app.garravan.reverb.nativeui

internal const val LoadingStatusDurationMillis = 1332f
internal const val LoadingStatusDurationScale = 2f
internal const val LoadingStatusArcSweep = 0.1f
internal const val LoadingStatusGrowingArcSweep = 1f
