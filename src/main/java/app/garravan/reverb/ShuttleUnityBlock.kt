/*
 * Describes a frame span within lowerFrame..upperFrame, played forward or reversed.
 */
package app.garravan.reverb

data class ShuttleUnityBlock(
    val firstFrame: Long,
    val endFrame: Long,
    val lowerFrame: Long,
    val upperFrame: Long,
    val reverse: Boolean,
    val fadeIn: Boolean,
) {
    /**
     * A reversed block is at the boundary when firstFrame equals lowerFrame, and a forward block
     * when endFrame equals upperFrame.
     */
    val reachesBoundary: Boolean
        get() = if (reverse) firstFrame == lowerFrame else endFrame == upperFrame
}
