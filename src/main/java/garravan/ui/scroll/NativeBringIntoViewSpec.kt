/*
 * Scrolls an item so its leading edge rests three tenths into the container, unless that would
 * push a fitting item past the far end.
 */
package garravan.ui.scroll

import kotlin.math.abs
import garravan.ui.foundation.gestures.BringIntoViewSpec

private const val FadingEdgeRatio = 0.3f

private const val FadingEdgeCompensation = 0.0f

class NativeBringIntoViewSpec : BringIntoViewSpec {
    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float,
    ): Float {
        val trailingEdge = offset + size
        val leadingBringDelta = offset
        val searchDistance = abs(trailingEdge - leadingBringDelta)
        val fadingEdgeLength = containerSize * FadingEdgeRatio
        val initialEdgeCompensation = fadingEdgeLength - FadingEdgeCompensation * searchDistance
        // With container 1000 and offset 500, size 200 gives 500 - 300 = 200, while size 800 gives
        // 500 - 200 = 300, ending the item at 1000.
        return leadingBringDelta -
            if (
                searchDistance <= containerSize &&
                    containerSize - initialEdgeCompensation < searchDistance
            ) {
                containerSize - searchDistance
            } else {
                initialEdgeCompensation
            }
    }
}
