/*
 * Tracks a three-phase show/hide state and drives a slide and a fade toward it. setVisible records
 * the new target and marks a state update. The animations only exist once measured supplies a
 * height, so a change made before that is applied on the first measurement. After that, each
 * setVisible re-runs measured with the stored height to retarget both animations.
 */
package app.garravan.reverb.nativeui

import garravan.ui.animation.TransitionValue
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.IntOffsetToVector
import garravan.ui.animation.core.spring
import garravan.ui.unit.IntOffset

/**
 * Show/hide motion for the save status: a vertical slide plus a fade, driven by
 * [setVisible] and laid out once the height is known through [measured].
 */
internal class CaptureSaveStatusMotion(visible: Boolean) {
    internal var current = if (visible) Phase.Visible else Phase.PreEnter
    internal var target = current
    internal var exitCompleted = false
    internal var slide: TransitionValue<IntOffset, AnimationVector2D>? = null
    internal var fade: TransitionValue<Float, AnimationVector1D>? = null
    private var fullHeight: Int? = null
    internal var playTime = 0L
    private var stateUpdate = false
    internal var startFrame: Long? = null
    /**
     * This stays false until measured has created the animations.
     */
    val running: Boolean get() = slide?.running == true || fade?.running == true

    fun measured(height: Int) {
        fullHeight = height
        if (slide == null) {
            // Both values start at the current phase's resting point, so the first retarget
            // animates from there; for example, height 80 in PreEnter gives offset (0, 40) and
            // alpha 0.
            slide = TransitionValue(measuredOffset(height, current), IntOffsetToVector, spring(visibilityThreshold = IntOffset(1, 1))) { AnimationVector2D(0f, 0f) }
            fade = TransitionValue(if (current == Phase.Visible) 1f else 0f, FloatToVector, spring(visibilityThreshold = 0.01f)) { AnimationVector1D(0f) }
        }
        val slide = checkNotNull(slide)
        val fade = checkNotNull(fade)
        // When settled and visible with no pending change, it snaps to rest instead of animating,
        // so a re-measure with a new height just jumps the offset to zero.
        if (current == target && target == Phase.Visible && !running && !stateUpdate) {
            slide.snap(IntOffset(0, 0))
            fade.snap(1f)
            return
        }
        slide.target(measuredOffset(height, target), slideSpec, playTime, stateUpdate)
        fade.target(if (target == Phase.Visible) 1f else 0f, fadeSpec, playTime, stateUpdate)
        // The flag is cleared after it is passed on, so later re-measures without a visibility
        // change are not treated as state updates.
        stateUpdate = false
    }

    fun setVisible(visible: Boolean) {
        val next = if (visible) Phase.Visible else if (current == Phase.PreEnter) Phase.PreEnter else Phase.PostExit
        if (target != next) {
            // A transition that was still in progress is treated as finished before the new one
            // starts.
            if (current != target) current = target
            // When hiding during an enter, next is PreEnter because current was PreEnter, but the
            // target was Visible, so the view exits to PostExit instead of sliding back up.
            target = if (!visible && target == Phase.Visible) Phase.PostExit else next
            stateUpdate = true
            exitCompleted = false
            fullHeight?.let(::measured)
        }
    }

    internal enum class Phase { PreEnter, Visible, PostExit }

    private companion object {
        // Vertical offset only: half the height before entering, the full height after exiting.
        fun measuredOffset(height: Int, phase: Phase): IntOffset = IntOffset(0, when (phase) {
            Phase.PreEnter -> height / 2
            Phase.Visible -> 0
            Phase.PostExit -> height
        })

        val fadeSpec = spring<Float>(stiffness = 400f)
        val slideSpec = spring<IntOffset>(
            stiffness = 400f,
            visibilityThreshold = IntOffset(1, 1),
        )
    }
}
