/*
 * Drives the expand and collapse animation of a library item by pairing an animated size with an
 * animated alpha. Phase fields hold where the motion is, where it is headed and which phase the
 * current segment started from. The caller updates target, segmentFrom, playTime and stateUpdate,
 * then calls measured with the content's laid-out size. On the first call measured creates both
 * animated values, and on each call it aims them at full size and alpha 1 or at zero height and
 * alpha 0. It then clears stateUpdate.
 */
package app.garravan.reverb.nativeui

import garravan.ui.animation.TransitionValue
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.IntSizeToVector
import garravan.ui.animation.core.spring
import garravan.ui.animation.core.tween
import garravan.ui.unit.IntSize

internal class LibraryExpansionMotion(initiallyExpanded: Boolean) {
    enum class Phase {
        PreEnter,
        Visible,
        PostExit
    }

    /**
     * An item built expanded starts fully shown, and one built collapsed starts in PreEnter, so
     * its first measurement begins at zero height.
     */
    var current: Phase = if (initiallyExpanded) Phase.Visible else Phase.PreEnter
    var target: Phase = current
    var segmentFrom: Phase = current
    /**
     * Size and fade stay null until the first measured call, which creates both together.
     */
    var size: TransitionValue<IntSize, AnimationVector2D>? = null
    var fade: TransitionValue<Float, AnimationVector1D>? = null
    var stateUpdate: Boolean = false
    var playTime: Long = 0L
    var startFrame: Long? = null
    var exitCompleted: Boolean = false
    var fullSize: IntSize? = null

    /**
     * Falls back to the last measured size and then to 0x0, so layout has a size before any
     * animation exists.
     */
    val measuredSize: IntSize
        get() = size?.value ?: fullSize ?: IntSize(0, 0)

    val running: Boolean
        get() = size?.running == true || fade?.running == true

    fun measured(expected: IntSize) {
        fullSize = expected
        val visualSize = size
        if (visualSize == null) {
            // Collapsed size keeps the measured width with zero height.
            val preEnter = if (current == Phase.Visible) expected else IntSize(expected.width, 0)
            size = TransitionValue(
                preEnter,
                IntSizeToVector,
                spring<IntSize>(visibilityThreshold = IntSize(1, 1)),
            ) { AnimationVector2D(0f, 0f) }
            fade = TransitionValue(
                if (current == Phase.Visible) 1f else 0f,
                FloatToVector,
                spring<Float>(visibilityThreshold = 0.01f),
            ) { AnimationVector1D(0f) }
        }
        val sizeValue = size ?: error("Required value was null.")
        val alphaValue = fade ?: error("Required value was null.")
        // When the item is settled open with no pending state change, a new content size is
        // snapped to rather than animated.
        if (current == Phase.Visible && target == Phase.Visible && !running && !stateUpdate) {
            sizeValue.snap(expected)
            alphaValue.snap(1f)
            return
        }

        // Only PreEnter to Visible and Visible to PostExit use the timed specs; any other pairing,
        // such as segmentFrom PostExit with target Visible, falls through to the springs.
        val enter = segmentFrom == Phase.PreEnter && target == Phase.Visible
        val exit = segmentFrom == Phase.Visible && target == Phase.PostExit
        val sizeSpec = when {
            enter -> enterSizeSpec
            exit -> exitSizeSpec
            else -> defaultSizeSpec
        }
        val alphaSpec = when {
            enter -> enterAlphaSpec
            exit -> exitAlphaSpec
            else -> defaultAlphaSpec
        }
        // For expected 300x120 this gives 300x120 when the target is Visible and 300x0 otherwise,
        // so width never animates.
        val postExit = if (target == Phase.Visible) expected else IntSize(expected.width, 0)
        sizeValue.target(postExit, sizeSpec, playTime, stateUpdate)
        alphaValue.target(
            if (target == Phase.Visible) 1f else 0f,
            alphaSpec,
            playTime,
            stateUpdate,
        )
        // Cleared after use so that later measurements in the same segment retarget without the
        // flag.
        stateUpdate = false
    }

    /**
     * The fades are shorter than the size changes (220 against 320 on enter, 140 against 260 on
     * exit), so alpha settles before the height does.
     */
    companion object {
        private val enterSizeSpec = tween<IntSize>(320, easing = FastOutSlowInEasing)
        private val exitSizeSpec = tween<IntSize>(260, easing = FastOutSlowInEasing)
        private val defaultSizeSpec = spring<IntSize>(stiffness = 400f, visibilityThreshold = IntSize(1, 1))
        private val enterAlphaSpec = tween<Float>(220)
        private val exitAlphaSpec = tween<Float>(140)
        private val defaultAlphaSpec = spring<Float>(stiffness = 400f)
    }

}
