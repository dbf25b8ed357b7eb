/*
 * Animates a card between three phases by sliding it vertically and fading it. setVisible records
 * a target phase, flags a state update and, once a height is known, calls measured. measured
 * builds the slide and fade values at the current phase the first time, then either snaps them or
 * retargets both springs. Before any height is measured, visibility changes only record the
 * target.
 */
package garravan.ui.reverb.home

import garravan.ui.animation.TransitionValue
import garravan.ui.animation.core.AnimationPlayTime
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.IntOffsetToVector
import garravan.ui.animation.core.spring
import garravan.ui.unit.IntOffset

class CaptureSaveStatusMotion(initiallyVisible: Boolean) {

    enum class Phase {
        PreEnter,
        Visible,
        PostExit,
    }

    companion object {
        private val slideSpec = spring<IntOffset>(
            stiffness = 400f,
            visibilityThreshold = IntOffset(1, 1),
        )
        private val fadeSpec = spring<Float>(
            stiffness = 400f,
        )

        // Vertical offset of the card: half its height before entering, its full height after exiting.
        private fun measuredOffset(height: Int, phase: Phase): IntOffset = when (phase) {
            Phase.PreEnter -> IntOffset(x = 0, y = height / 2)
            Phase.Visible -> IntOffset.Zero
            Phase.PostExit -> IntOffset(x = 0, y = height)
        }
    }

    private val clock = AnimationPlayTime(true)
    var current: Phase = if (initiallyVisible) Phase.Visible else Phase.PreEnter
        private set
    /**
     * This differs from current while a transition is pending; current catches up only inside
     * setVisible.
     */
    internal var target: Phase = current
    private var fullHeight: Int? = null
    internal var slide: TransitionValue<IntOffset, AnimationVector2D>? = null
    internal var fade: TransitionValue<Float, AnimationVector1D>? = null
    private var playTime = 0L
    /**
     * Set by setVisible and cleared by the next measured call that retargets.
     */
    var stateUpdate = false
    var exitCompleted = false

    val running: Boolean get() = slide?.running == true || fade?.running == true

    fun measured(height: Int) {
        fullHeight = height
        val currentSlide = slide
        if (currentSlide == null) {
            slide = TransitionValue(
                measuredOffset(height, current),
                IntOffsetToVector,
                spring(visibilityThreshold = IntOffset(1, 1)),
            ) { }
            fade = TransitionValue(
                if (current == Phase.Visible) 1f else 0f,
                FloatToVector,
                spring(visibilityThreshold = 0.01f),
            ) { }
        }
        val targetSlide = checkNotNull(slide)
        val targetFade = checkNotNull(fade)
        // A card already resting at Visible that is measured again jumps straight to zero offset
        // and full opacity instead of animating.
        if (current == target && target == Phase.Visible && !running && !stateUpdate) {
            targetSlide.snap(IntOffset.Zero)
            targetFade.snap(1f)
        } else {
            targetSlide.target(
                measuredOffset(height, target),
                slideSpec,
                playTime,
                stateUpdate,
            )
            targetFade.target(
                if (target == Phase.Visible) 1f else 0f,
                fadeSpec,
                playTime,
                stateUpdate,
            )
            stateUpdate = false
        }
    }

    fun setVisible(visible: Boolean) {
        val newTarget = when {
            visible -> Phase.Visible
            // Hiding a card that never entered keeps it at PreEnter.
            current == Phase.PreEnter -> Phase.PreEnter
            else -> Phase.PostExit
        }
        if (target == newTarget) return
        // A new request during a transition treats the old target as already reached.
        if (current != target) {
            current = target
        }
        // Hiding while the card was heading to Visible always exits downwards.
        target = if (visible || target != Phase.Visible) newTarget else Phase.PostExit
        stateUpdate = true
        exitCompleted = false
        // With height 200, PostExit retargets the slide to y = 200.
        fullHeight?.let { measured(it) }
    }
}
