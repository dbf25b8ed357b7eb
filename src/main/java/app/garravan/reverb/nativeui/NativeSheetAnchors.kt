/*
 * Holds the hidden position and an optional expanded position of a sheet. It turns a sheet value
 * into its position and picks the anchor nearest to a drag position. A drag direction can be given
 * so that only anchors on that side of the position count.
 */
package app.garravan.reverb.nativeui

import kotlin.math.abs
import kotlin.math.min

data class NativeSheetAnchors(
    val hidden: Float,
    val expanded: Float?,
) {
    /**
     * Smaller of the two anchors, or hidden alone when there is no expanded anchor; for example,
     * hidden 800 and expanded 200 give 200.
     */
    val minimum: Float get() = expanded?.let { min(it, hidden) } ?: hidden

    fun position(value: NativeSheetValue): Float = when (value) {
        NativeSheetValue.HIDDEN -> hidden
        // With no expanded anchor this returns NaN, and any comparison against NaN is false.
        NativeSheetValue.EXPANDED -> expanded ?: Float.NaN
    }

    // A non-null direction only accepts anchors lying on that side of the position;
    // null picks the closest anchor either way.
    fun nearest(position: Float, increasing: Boolean?): NativeSheetValue {
        var best = NativeSheetValue.HIDDEN
        val bestDistance = when (increasing) {
            null -> abs(position - hidden)
            true -> hidden - position
            false -> position - hidden
        }.let { value ->
            if (value < 0f) Float.POSITIVE_INFINITY else value
        }
        expanded?.let { target ->
            val distance = when (increasing) {
                null -> abs(position - target)
                true -> target - position
                false -> position - target
            }.let { value -> if (value < 0f) Float.POSITIVE_INFINITY else value }
            // The strict comparison makes a tie go to HIDDEN. HIDDEN is also returned when both
            // distances are infinite. Example: position 500, increasing true, hidden 800, expanded
            // 200 gives hidden 300 and expanded -300, which becomes infinity, so the result is
            // HIDDEN.
            if (distance < bestDistance) {
                best = NativeSheetValue.EXPANDED
            }
        }
        return best
    }
}
