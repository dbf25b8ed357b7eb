/*
 * Mutable state for a show/hide transition that springs an alpha value and an IntOffset slide,
 * with timing fields for a caller to step. The first target call that asks to show composes the
 * state and starts a fade from 0 to 1 and a slide from the hidden offset to zero. Later calls
 * replace only the animation whose goal changed. The replacement starts from the current alpha or
 * offset and the stored velocity vector, so a reversal continues from where the motion is. reset
 * returns to the uncomposed state with both animations marked finished.
 */
package garravan.ui.reverb

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.IntOffsetToVector
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.spring
import garravan.ui.unit.IntOffset

class NativeFeedbackVisibilityMotion {
    var composed = false
    var shown = false
    var fadeFinished = false
    var slideFinished = false
    var fade: TargetBasedAnimation<Float, AnimationVector1D>? = null
    var slide: TargetBasedAnimation<IntOffset, AnimationVector2D>? = null
    var firstFrame = 0L
    var playTime = 0L
    var alphaStart = 0L
    var offsetStart = 0L
    var alpha = 0f
    var offset = 0L
    var alphaVelocity: AnimationVector1D? = null
    var offsetVelocity: AnimationVector2D? = null

    /**
     * Only a composed motion can run, and it keeps running until both the fade and the slide are
     * finished.
     */
    val running: Boolean get() = composed && (!fadeFinished || !slideFinished)

    /**
     * While uncomposed, a hide request is ignored entirely.
     */
    fun target(width: Int, shown: Boolean) {
        if (!composed) {
            if (!shown) return
            composed = true
            this.shown = shown
            firstFrame = Long.MIN_VALUE
            playTime = 0L
            alphaStart = 0L
            offsetStart = 0L
            alpha = 0f
            // Hidden position: half the size along the packed low (y) component.
            offset = (width / 2).toLong() and 0xffffffffL
            alphaVelocity = AnimationVector1D(0f)
            offsetVelocity = AnimationVector2D(0f, 0f)
            fade = TargetBasedAnimation(spring(stiffness = 400f), FloatToVector, 0f, 1f, alphaVelocity)
            slide = slideTo(IntOffset(0L))
            fadeFinished = false
            slideFinished = false
            return
        }

        val targetAlpha = if (shown) 1f else 0f
        // For width 200 the hidden offset packs 100 into the low 32 bits. The mask keeps a
        // negative half-width from sign-extending into the high bits.
        val targetOffset = if (shown) 0L else (width / 2).toLong() and 0xffffffffL
        val alphaChanged = this.shown != shown
        val currentOffset = slide?.mutableTargetValue?.packedValue
        val slideChanged = currentOffset != targetOffset
        // Timing counters restart from zero only when the motion was idle. While it is running,
        // the new animation instead records the current playTime as its start.
        if ((alphaChanged || slideChanged) && !running) {
            firstFrame = Long.MIN_VALUE
            playTime = 0L
            alphaStart = 0L
            offsetStart = 0L
        }
        this.shown = shown
        if (alphaChanged) {
            // Starting from the current alpha and velocity lets a reversal mid-fade continue
            // without a jump.
            fade = TargetBasedAnimation(spring(stiffness = 400f), FloatToVector, alpha, targetAlpha, alphaVelocity)
            alphaStart = playTime
            fadeFinished = false
        }
        if (slideChanged) {
            slide = slideTo(IntOffset(targetOffset))
            offsetStart = playTime
            slideFinished = false
        }
    }

    /**
     * Marking both animations finished makes running false until the next show.
     */
    fun reset() {
        composed = false
        shown = false
        fadeFinished = true
        slideFinished = true
        fade = null
        slide = null
        firstFrame = Long.MIN_VALUE
        playTime = 0L
        alpha = 0f
        offset = 0L
        alphaVelocity = AnimationVector1D(0f)
        offsetVelocity = AnimationVector2D(0f, 0f)
    }

    /**
     * Every slide starts from the current offset field and shares offsetVelocity, with a spring
     * threshold of one pixel on each axis.
     */
    fun slideTo(target: IntOffset): TargetBasedAnimation<IntOffset, AnimationVector2D> = TargetBasedAnimation(
        spring(
            stiffness = 400f,
            // IntOffset(1, 1)
            visibilityThreshold = IntOffset(4294967297L),
        ),
        IntOffsetToVector,
        IntOffset(offset),
        target,
        offsetVelocity,
    )
}
