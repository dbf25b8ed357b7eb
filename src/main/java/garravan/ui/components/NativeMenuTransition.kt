/*
 * Holds the anchored menu's spring-driven scale and alpha, which start collapsed at 0.8 and 0.
 * Each Child restarts its spring whenever its target changes, carrying over its current value and
 * velocity. It samples that spring against playTime on each frame and drops it once it has
 * settled. The menu should stay present while either the current or the target state is expanded.
 */
package garravan.ui.components

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.runtime.withFrameNanos

/**
 * Scale and alpha value children of the anchored menu's motion.
 */
internal class NativeMenuTransition(style: NativeAnchoredMenuMotionStyle) {
  val scaleChild = Child(0.8f, style.scaleSpring as SpringSpec<Float>)
  val alphaChild = Child(0f, style.alphaSpring as SpringSpec<Float>)
  var playTime = 0L
  /** Frame time of the first frame of the running transition; null until that frame comes. */
  var startTime: Long? = null
  var currentExpanded = false
  var targetExpanded = false

  val shouldExist get() = targetExpanded || currentExpanded

  val isRunning get() = scaleChild.animation != null || alphaChild.animation != null

  /**
   * Runs frames until both springs settle. playTime advances only by the time between frames of
   * this run, then both children are sampled and onFrame runs.
   */
  suspend fun animate(onFrame: () -> Unit) {
    var last: Long? = null
    while (isRunning) {
      withFrameNanos { now ->
        last?.let { playTime += now - it }
        last = now
        scaleChild.frame(playTime, false)
        alphaChild.frame(playTime, false)
      }
      onFrame()
    }
  }

  internal class Child(value: Float, private val spec: SpringSpec<Float>) {
    var value = value
    var velocity = AnimationVector1D(0f)
    var target = value
    private var delay = 0L
    var animation: TargetBasedAnimation<Float, AnimationVector1D>? = null

    /**
     * An unchanged target keeps the running spring, and a new one starts from the current value
     * and velocity so the motion does not jump.
     */
    fun retarget(destination: Float, nowNanos: Long) {
      if (destination == target) return
      target = destination
      animation = TargetBasedAnimation(
        animationSpec = spec,
        typeConverter = Float.VectorConverter,
        initialValue = value,
        targetValue = destination,
        initialVelocityVector = velocity,
      )
      delay = nowNanos
    }

    // With finish set, the animation jumps to its end state.
    fun frame(playTime: Long, finish: Boolean) {
      val animation = animation ?: return
      // Time is measured from the retarget moment: a retarget at 1000 and a frame at 1500 sample
      // 500 ns in, and an earlier playTime clamps to 0.
      val time = if (finish) animation.durationNanos else (playTime - delay).coerceAtLeast(0L)
      value = animation.getValueFromNanos(time)
      velocity = animation.getVelocityVectorFromNanos(time)
      if (animation.isFinishedFromNanos(time)) this.animation = null
    }
  }
}
