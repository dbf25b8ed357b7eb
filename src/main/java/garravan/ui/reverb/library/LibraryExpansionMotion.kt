/*
 * Animates a container's size and opacity through the PreEnter, Visible and PostExit phases.
 * measured must be called with each new layout size. On the first call it creates the size and
 * fade transitions from the current phase. After that it either snaps them when they have settled
 * at Visible, or retargets both with specs chosen by the segment from segmentFrom to target.
 * playTime and stateUpdate are passed to both transitions, and stateUpdate is used for only one
 * call.
 */
package garravan.ui.reverb.library

import garravan.ui.animation.TransitionValue
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.AnimationPlayTime
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.IntSizeToVector
import garravan.ui.animation.core.spring
import garravan.ui.animation.core.tween
import garravan.ui.unit.IntSize

internal class LibraryExpansionMotion(visible: Boolean) {
    enum class Phase {
        PreEnter,
        Visible,
        PostExit,
    }

    val clock = AnimationPlayTime(true)

    var size: TransitionValue<IntSize, AnimationVector2D>? = null
    var fade: TransitionValue<Float, AnimationVector1D>? = null

    var fullSize: IntSize? = null

    var current = if (visible) Phase.Visible else Phase.PreEnter
    var target = current
    var segmentFrom = current

    var playTime = 0L
    var stateUpdate = false
    var exitCompleted = false

    /**
     * True while either transition is still moving, and false before the first measurement because
     * both are still null.
     */
    val running: Boolean
        get() = size?.running == true || fade?.running == true

    @JvmName("measured_DNvRNx4")
    fun measured(newSize: IntSize) {
        val packedSize = newSize.packedValue
        fullSize = IntSize(packedSize)
        val currentSize = size
        if (currentSize == null) {
            // Anything but Visible starts with the measured width and zero height.
            val initial = IntSize(
                if (current == Phase.Visible) packedSize else (packedSize shr 32).toInt().toLong() shl 32,
            )
            size = TransitionValue(initial, IntSizeToVector, spring(visibilityThreshold = IntSize(4294967297L)), {})
            fade = TransitionValue(if (current == Phase.Visible) 1f else 0f, FloatToVector, spring(visibilityThreshold = 0.01f), {})
        }
        val animatedSize = requireNotNull(size)
        val animatedFade = requireNotNull(fade)
        // Settled at Visible with no pending phase change: later layout size changes are applied
        // at once instead of being animated.
        if (current == target && target == Phase.Visible && !running && !stateUpdate) {
            animatedSize.snap(IntSize(packedSize))
            animatedFade.snap(1f)
            return
        }

        // Only PreEnter to Visible and Visible to PostExit use the tween specs; every other pair
        // of phases falls back to the springs.
        val enter = segmentFrom == Phase.PreEnter && target == Phase.Visible
        val exit = segmentFrom == Phase.Visible && target == Phase.PostExit
        val sizeAnimation =
            if (enter) enterSizeSpec else if (exit) exitSizeSpec else defaultSizeSpec
        val fadeAnimation =
            if (enter) enterAlphaSpec else if (exit) exitAlphaSpec else defaultAlphaSpec
        // Shifting right and then left by 32 keeps the upper half of the packed value and clears
        // the lower half.
        val animationTarget =
            if (target == Phase.Visible) {
                packedSize
            } else {
                (packedSize shr 32).toInt().toLong() shl 32
            }

        animatedSize.target(
            IntSize(animationTarget),
            sizeAnimation,
            playTime,
            stateUpdate,
        )
        animatedFade.target(
            if (target == Phase.Visible) 1f else 0f,
            fadeAnimation,
            playTime,
            stateUpdate,
        )
        // Cleared so that later measurements without a new phase change pass false to both
        // transitions.
        stateUpdate = false
    }

    @get:JvmName("getMeasuredSize_XvWHFSs")
    val measuredSize: IntSize
        get() {
            val animated = size
            // Once the transitions exist, the animated size is reported instead of fullSize;
            // before that it is fullSize, or a zero packed size if nothing has been measured.
            if (animated != null) return animated.value
            return fullSize ?: IntSize(0L)
        }

    companion object {
        @JvmField
        val enterSizeSpec = tween<IntSize>(320, easing = FastOutSlowInEasing)

        @JvmField
        val exitSizeSpec = tween<IntSize>(260, easing = FastOutSlowInEasing)

        // 4294967297L packs a 1x1 size threshold.
        @JvmField
        val defaultSizeSpec = spring(stiffness = 400f, visibilityThreshold = IntSize(4294967297L))

        @JvmField
        val enterAlphaSpec = tween<Float>(220)

        @JvmField
        val exitAlphaSpec = tween<Float>(140)

        @JvmField
        val defaultAlphaSpec = spring<Float>(stiffness = 400f)
    }
}
