/*
 * Decides how far a scroll container moves to bring an item into view, and with which animation.
 * The default moves as little as shows the item: nothing when it is already fully visible or when
 * it is larger than the container and covers it, else the smaller of the moves that line up its
 * leading or trailing edge with the container's.
 */
package garravan.ui.foundation.gestures

import kotlin.math.abs
import garravan.ui.animation.core.SpringSpec

interface BringIntoViewSpec {
    /**
     * The scroll delta for an item at [offset] of length [size] in a container of length
     * [containerSize]; positive scrolls towards the end.
     */
    fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val trailingEdge = offset + size
        return when {
            offset >= 0f && trailingEdge <= containerSize -> 0f
            offset < 0f && trailingEdge > containerSize -> 0f
            abs(offset) < abs(trailingEdge - containerSize) -> offset
            else -> trailingEdge - containerSize
        }
    }

    companion object {
        /** A critically damped spring of medium stiffness. */
        val DefaultScrollAnimationSpec: SpringSpec<Float> = SpringSpec()
    }
}
