/*
 * Turns the built fraction of the coarse and detail waveform passes, plus a morph flag, into three
 * eased values that move toward their targets on each frame of a monotonic clock. bind() retargets
 * all three and publishes at once. It then starts one frame-loop coroutine if none is active and
 * something still moves; that loop steps every value, advances the loading phase and publishes
 * each frame. The loop exits once loading has settled and no value runs, and after close() every
 * bind() is ignored.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.RangeWaveformPass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.tween
import garravan.ui.runtime.MonotonicFrameClock

/**
 * Drives progressive inline waveform build-in with animations stepped on a coroutine frame loop,
 * publishing only scalar progress values.
 */
internal class NativeInlineWaveformMotion(
  private val frames: MonotonicFrameClock,
  private val scope: CoroutineScope,
  private val durationScale: () -> Number,
  private val publish: (ProgressiveWaveformFrame) -> Unit,
) : AutoCloseable {
  private val coarse = animation(430)
  private val detail = animation(330)
  private val morph = animation(760)
  private var frameJob: Job? = null
  private var closed = false
  private var loading: Boolean? = null
  private var settlingFrames = 0
  private var phase = 0f

  fun bind(data: ProgressiveWaveformData, isLoading: Boolean, morphed: Boolean) {
    if (closed) return
    val scale = durationScale().toFloat()
    // Progress is the built count over the total, clamped: 30 built of 120 gives 0.25. An empty
    // list gives 0 rather than dividing by zero.
    coarse.target(
      if (data.coarse.values.isEmpty()) 0f
      else (data.coarse.builtCount.toFloat() / data.coarse.values.size)
        .coerceIn(0f, 1f),
      scale,
    )
    // Detail stays at 0 unless the current pass is DETAIL, so it only grows once that pass begins.
    detail.target(
      if (data.pass == RangeWaveformPass.DETAIL && data.detail.values.isNotEmpty()) {
        (data.detail.builtCount.toFloat() / data.detail.values.size).coerceIn(0f, 1f)
      } else {
        0f
      },
      scale,
    )
    morph.target(if (morphed) 1f else 0f, scale)
    // loading starts as null, so the first bind always takes this branch; starting out not loading
    // still grants the settling frames.
    if (loading != isLoading) {
      loading = isLoading
      // Keep the phase advancing for a few frames after loading ends.
      settlingFrames = if (isLoading) 0 else 14
    }
    publishFrame()
    // Avoids launching a second loop while one is still active.
    if (frameJob?.isActive != true && active()) {
      frameJob =
        scope.launch {
          while (!closed && active()) {
            frames.withFrameNanos { time ->
              if (closed) return@withFrameNanos
              // The scale is re-read every frame, so each step uses its current value.
              val frameScale = durationScale().toFloat()
              coarse.frame(frameScale, time)
              detail.frame(frameScale, time)
              morph.frame(frameScale, time)
              if (loading == true || settlingFrames > 0) {
                // Phase comes straight from the frame time, so it updates only while loading or
                // settling and otherwise holds its last value.
                phase = (time / 1_000_000_000.0).toFloat()
                if (loading != true) settlingFrames--
              }
              publishFrame()
            }
          }
        }
    }
  }

  /**
   * Setting this also makes the loop body return early if a frame is already pending.
   */
  override fun close() {
    closed = true
    frameJob?.cancel()
    frameJob = null
  }

  private fun active() =
    loading == true || settlingFrames > 0 || coarse.running || detail.running || morph.running

  private fun publishFrame() {
    publish(
      ProgressiveWaveformFrame(
        morph = morph.value as Float,
        coarse = coarse.value as Float,
        detail = detail.value as Float,
        phase = phase,
      )
    )
  }

  private companion object {
    fun animation(duration: Int): AnimatedValue<Float, AnimationVector1D> =
      AnimatedValue(
        initialValue = 0f,
        typeConverter = Float.VectorConverter,
        animationSpec = tween(durationMillis = duration, easing = FastOutSlowInEasing),
        initialVelocity = { AnimationVector1D(0f) },
      )
  }
}
