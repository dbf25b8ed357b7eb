/*
 * Holds a sheet's hidden and optional expanded offsets, and maps between positions and
 * NativeSheetValue, including snapping to the closest reachable anchor.
 */
package garravan.ui.components

import kotlin.math.abs
import kotlin.math.min

data class NativeSheetAnchors(
    val hidden: Float,
    val expanded: Float?,
) {
    /**
     * The smaller offset, or hidden when there is no expanded anchor.
     */
    val minimum: Float
        get() = expanded?.let { min(it, hidden) } ?: hidden

    /**
     * Picks the closer anchor. With a direction, anchors lying behind [position]
     * (below it when [increasing], above it otherwise) are out of reach.
     */
    fun nearest(position: Float, increasing: Boolean?): NativeSheetValue {
        var bestValue = NativeSheetValue.HIDDEN
        // An anchor behind the position in the given direction gets infinite distance. Example:
        // position 300, hidden 500, expanded 100 and increasing true give 200 against infinity, so
        // HIDDEN.
        val bestDistance = when (increasing) {
            null -> abs(position - hidden)
            true -> (hidden - position).let { if (it < 0f) Float.POSITIVE_INFINITY else it }
            false -> (position - hidden).let { if (it < 0f) Float.POSITIVE_INFINITY else it }
        }
        expanded?.let { value ->
            val distance = when (increasing) {
                null -> abs(position - value)
                true -> (value - position).let { if (it < 0f) Float.POSITIVE_INFINITY else it }
                false -> (position - value).let { if (it < 0f) Float.POSITIVE_INFINITY else it }
            }
            // The strict comparison makes ties, and both anchors unreachable, resolve to HIDDEN.
            if (distance < bestDistance) {
                bestValue = NativeSheetValue.EXPANDED
            }
        }
        return bestValue
    }

    fun position(value: NativeSheetValue): Float =
        when (value) {
            NativeSheetValue.HIDDEN -> hidden
            // NaN signals that no expanded anchor exists.
            NativeSheetValue.EXPANDED -> expanded ?: Float.NaN
        }
}
