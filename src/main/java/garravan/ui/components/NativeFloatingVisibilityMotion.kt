/*
 * Holds the pane's current alpha, translation and full height, along with the offset and fade
 * animations that produce them. Each animation has its own start time measured against a shared
 * play time. The finished property turns true only after configured is set and both animations
 * report done. retargetOffset redirects the offset animation mid-flight from the current
 * translation.
 */
package garravan.ui.components

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.LinearEasing
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.TweenSpec
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.spring
import garravan.ui.animation.core.tween
import garravan.ui.unit.IntOffset

/**
 * Enter/exit motion state of a floating pane; opacity and translation run on separate clocks.
 */
internal class NativeFloatingVisibilityMotion {
    var alpha = 0f
    var translation = IntOffset.Zero
    var fullHeight = 0

    internal var firstFrameNanos = 0L
    internal var playTimeNanos = 0L
    internal var offsetStartNanos = 0L
    internal var alphaStartNanos = 0L
    /**
     * Velocities are carried into retargeted animations, and null starts them from rest.
     */
    internal var alphaVelocity: AnimationVector1D? = null
    internal var offsetVelocity: AnimationVector2D? = null
    internal var offsetFinished = false
    internal var alphaFinished = false
    /**
     * A zero-to-zero placeholder keeps offset non-null. Because its target is IntOffset.Zero, a
     * first retarget to Zero returns early.
     */
    internal var offset: TargetBasedAnimation<IntOffset, AnimationVector2D> =
        TargetBasedAnimation(
            animationSpec = tween(durationMillis = 1, easing = LinearEasing),
            typeConverter = IntOffset.VectorConverter,
            initialValue = IntOffset.Zero,
            targetValue = IntOffset.Zero,
        )
    internal var fade: TargetBasedAnimation<Float, AnimationVector1D>? = null
    internal var exiting = false
    internal var configured = false

    val finished: Boolean
        get() = configured && offsetFinished && alphaFinished

    /**
     * Retargets the offset animation from the current translation, carrying the offset velocity.
     * An unfinished animation continues on a spring; a finished one uses [spec].
     */
    fun retargetOffset(target: IntOffset, spec: TweenSpec<IntOffset>) {
        val current = offset
        // An unchanged target keeps the running animation, its start time and its finished flag.
        if (current.targetValue == target) return
        val effectiveSpec =
            if (offsetFinished) spec
            else spring(visibilityThreshold = IntOffset(1, 1))
        offset = TargetBasedAnimation(
            animationSpec = effectiveSpec,
            typeConverter = IntOffset.VectorConverter,
            initialValue = translation,
            targetValue = target,
            initialVelocityVector = offsetVelocity,
        )
        // The new offset clock starts at the current play time, leaving alphaStartNanos untouched.
        offsetStartNanos = playTimeNanos
        offsetFinished = false
    }
}
