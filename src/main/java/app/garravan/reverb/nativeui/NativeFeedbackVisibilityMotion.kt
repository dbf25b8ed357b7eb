/*
 * Tracks a fade and a slide for one piece of feedback, and retargets each one separately so that a
 * show or hide in mid-motion continues from the current alpha, offset and velocity. target()
 * builds new spring animations and records the play time at which each one started. alpha, offset,
 * playTime and the two finished flags are not advanced in this class.
 */
package app.garravan.reverb.nativeui

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.spring
import garravan.ui.unit.IntOffset

/** Performs independent fade/slide transitions while keeping removed feedback composed. */
internal class NativeFeedbackVisibilityMotion {
    /**
     * Only reset() clears this, so after a hide the item keeps its state and can be retargeted
     * back to shown.
     */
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
    lateinit var alphaVelocity: AnimationVector1D
    lateinit var offsetVelocity: AnimationVector2D
    /**
     * && binds tighter than ||, so this is true while the item is composed and either animation is
     * unfinished.
     */
    val running get() = composed && !fadeFinished || composed && !slideFinished

    /**
     * Marks both animations finished, so running stays false until target() starts something.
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
     * Springs from the current offset and offset velocity, so a retarget mid-slide keeps its
     * motion; the 1-pixel threshold applies on both axes.
     */
    fun slideTo(target: IntOffset): TargetBasedAnimation<IntOffset, AnimationVector2D> =
        TargetBasedAnimation(
            animationSpec = spring(stiffness = 400f, visibilityThreshold = IntOffset(1, 1)),
            typeConverter = IntOffset.VectorConverter,
            initialValue = IntOffset(offset),
            targetValue = target,
            initialVelocity = offsetVelocity,
        )

    fun target(slidePx: Int, target: Boolean) {
        if (!composed) {
            // A hide request for something that was never shown does nothing.
            if (!target) return
            composed = true
            shown = true
            firstFrame = Long.MIN_VALUE
            playTime = 0L
            alphaStart = 0L
            offsetStart = 0L
            alpha = 0f
            // Packed IntOffset with x = 0 and y = slidePx / 2.
            offset = (slidePx / 2).toLong() and 0xffff_ffffL
            alphaVelocity = AnimationVector1D(0f)
            offsetVelocity = AnimationVector2D(0f, 0f)
            fade =
                TargetBasedAnimation(
                    animationSpec = spring(stiffness = 400f),
                    typeConverter = Float.VectorConverter,
                    initialValue = alpha,
                    targetValue = 1f,
                    initialVelocity = alphaVelocity,
                )
            slide = slideTo(IntOffset(0L))
            fadeFinished = false
            slideFinished = false
            return
        }

        val targetAlpha = if (target) 1f else 0f
        // The mask keeps x at zero for negative values: slidePx = -48 gives -24, whose
        // sign-extended upper 32 bits are cleared, leaving y = -24 in the low half. Odd values
        // truncate, so 5 gives 2.
        val targetOffset = if (target) 0L else (slidePx / 2).toLong() and 0xffff_ffffL
        val fadeChanged = shown != target
        // A null slide compares unequal to any packed value, so it always counts as changed.
        val slideChanged = slide?.mutableTargetValue?.packedValue != targetOffset
        // When nothing is running, the clock fields restart at zero so a new animation is not
        // measured against a stale play time. While running they are kept, so the other animation
        // continues undisturbed.
        if ((fadeChanged || slideChanged) && !running) {
            firstFrame = Long.MIN_VALUE
            playTime = 0L
            alphaStart = 0L
            offsetStart = 0L
        }
        shown = target
        if (fadeChanged) {
            fade =
                TargetBasedAnimation(
                    animationSpec = spring(stiffness = 400f),
                    typeConverter = Float.VectorConverter,
                    initialValue = alpha,
                    targetValue = targetAlpha,
                    initialVelocity = alphaVelocity,
                )
            // Records the play time at retarget as this fade's start, so the fade and slide can
            // begin at different moments.
            alphaStart = playTime
            fadeFinished = false
        }
        if (slideChanged) {
            slide = slideTo(IntOffset(targetOffset))
            offsetStart = playTime
            slideFinished = false
        }
    }
}
