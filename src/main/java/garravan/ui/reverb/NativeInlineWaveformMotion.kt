/*
 * Animates three fractions (coarse reveal, detail reveal and morph) plus a wobble phase, and
 * passes each changed frame to publish. bind derives targets from the waveform data and tracks
 * loading. requestFrames then runs at most one coroutine that steps on the frame clock while
 * active() holds. Each step advances the phase by scaled frame deltas, moves the animations and
 * publishes if anything changed. A duration scale of 0 snaps every value to its target and stops
 * the loop. setPresentationActive pauses and resumes the loop, and close stops it for good.
 */
package garravan.ui.reverb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.tween
import garravan.ui.components.waveform.ProgressiveWaveformData
import garravan.ui.components.waveform.ProgressiveWaveformFrame
import garravan.ui.runtime.MonotonicFrameClock

/**
 * Drives the coarse, detail and morph reveal animations of the inline waveform and
 * publishes each changed frame.
 */
class NativeInlineWaveformMotion(
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    private val durationScale: () -> Float,
    private val publish: (ProgressiveWaveformFrame) -> Unit,
) : AutoCloseable {
    /**
     * Each animation is a tween in milliseconds from 0. The morph animation is the slowest at 760.
     */
    private val coarse = animation(430)
    private val detail = animation(330)
    private val morph = animation(760)
    /**
     * Stays null until the first bind, and setPresentationActive uses that to skip resuming before
     * any data exists.
     */
    private var loading: Boolean? = null
    private var settlingFrames = 0
    private var motionEnabled = true
    private var presentationActive = true
    private var frameJob: Job? = null
    private var closed = false
    private var lastFrameNanos = 0L
    private var frameTimeSampled = false
    private var phase = 0.0
    private var animationTimeNanos = 0L
    private var phaseSampled = false
    private var lastPublishedFrame: ProgressiveWaveformFrame? = null

    fun bind(data: ProgressiveWaveformData, loading: Boolean, fillReplacement: Boolean) {
        if (closed) return
        val scale = scale()
        val coarseSamples = data.coarse
        // An empty pool gives 0 rather than dividing. A poolSize of 30 in a pool of 120 gives
        // 0.25.
        val coarseFraction = if (coarseSamples.values.size == 0) {
            0f
        } else {
            (coarseSamples.builtCount.toFloat() / coarseSamples.values.size).coerceIn(0f, 1f)
        }
        val detailFraction = if (data.detailAvailable) {
            val detailSamples = data.detail
            if (detailSamples.values.size > 0) {
                (detailSamples.builtCount.toFloat() / detailSamples.values.size).coerceIn(0f, 1f)
            } else {
                0f
            }
        } else {
            0f
        }
        coarse.target(coarseFraction, scale)
        detail.target(detailFraction, scale)
        morph.target(if (fillReplacement) 1f else 0f, scale)
        if (this.loading != loading) {
            // Keep animating for a few frames after loading ends.
            settlingFrames = if (this.loading == true && !loading) 14 else 0
            this.loading = loading
        }
        motionEnabled = scale > 0f
        if (!motionEnabled) {
            coarse.snap(coarse.target)
            detail.snap(detail.target)
            morph.snap(morph.target)
            settlingFrames = 0
            phaseSampled = false
            frameJob.also { frameJob = null }?.cancel()
        }
        // While presentation is inactive, targets are stored but nothing is published until it
        // resumes.
        if (presentationActive) {
            publishFrame()
            requestFrames()
        }
    }

    fun setPresentationActive(active: Boolean) {
        if (closed || presentationActive == active) return
        presentationActive = active
        if (!active) {
            frameJob.also { frameJob = null }?.cancel()
        } else if (loading != null) {
            motionEnabled = scale() > 0f
            if (!motionEnabled) {
                coarse.snap(coarse.target)
                detail.snap(detail.target)
                morph.snap(morph.target)
                settlingFrames = 0
                phaseSampled = false
                frameJob.also { frameJob = null }?.cancel()
            }
            publishFrame()
            requestFrames()
        }
    }

    /**
     * After close, bind, setPresentationActive and active() all stop, and the cached frame is
     * dropped.
     */
    override fun close() {
        closed = true
        frameJob.also { frameJob = null }?.cancel()
        lastPublishedFrame = null
    }

    /**
     * Publishes only observable presentation changes.
     */
    fun publishFrame() {
        val morphProgress = morph.value
        val coarseFraction = coarse.value
        val detailFraction = detail.value
        val wobblePhaseSeconds = phase.toFloat()
        val previous = lastPublishedFrame
        // Comparing bit patterns skips republishing identical values, including NaN. It still
        // treats 0.0 and -0.0 as a change.
        if (
            previous != null &&
            previous.morphProgress.toBits() == morphProgress.toBits() &&
            previous.visibleCoarseFraction.toBits() == coarseFraction.toBits() &&
            previous.visibleDetailFraction.toBits() == detailFraction.toBits() &&
            previous.wobblePhaseSeconds.toBits() == wobblePhaseSeconds.toBits()
        ) {
            return
        }

        val frame = ProgressiveWaveformFrame(
            morphProgress,
            coarseFraction,
            detailFraction,
            wobblePhaseSeconds,
            0f,
            0f,
            false,
        )
        lastPublishedFrame = frame
        try {
            publish(frame)
        } catch (cause: Throwable) {
            // If publish throws, the previous frame is restored so the next call retries. This
            // happens only when no nested publish has already replaced the cache.
            if (lastPublishedFrame === frame) lastPublishedFrame = previous
            throw cause
        }
    }

    fun requestFrames() {
        // Resetting the sampling flags keeps the time spent stopped from being counted as one
        // large delta on restart.
        if (frameJob?.isActive == true || !active()) return
        frameTimeSampled = false
        phaseSampled = false
        // A lazy start makes sure frameJob is assigned before the loop body can run and check it.
        frameJob = scope.launch(start = CoroutineStart.LAZY) {
            while (isActive && active()) {
                val frameTimeNanos = frames.withFrameNanos { it }
                if (frameTimeSampled) {
                    // Only forward frame deltas advance the loading motion.
                    val delta = frameTimeNanos - lastFrameNanos
                    if (delta > 0L) {
                        // A delta of 16_666_667 ns at scale 0.5 adds 8_333_333 ns, so the phase in
                        // seconds slows along with the scale.
                        animationTimeNanos += (delta.toDouble() * scale()).toLong()
                    }
                }
                frameTimeSampled = true
                lastFrameNanos = frameTimeNanos
                phase = animationTimeNanos.toDouble() / 1_000_000_000.0
                phaseSampled = true
                // The tweens step on raw frame time, unlike the wobble phase, which uses scaled
                // time.
                coarse.frame(scale(), frameTimeNanos)
                detail.frame(scale(), frameTimeNanos)
                morph.frame(scale(), frameTimeNanos)
                if (settlingFrames > 0) settlingFrames--
                publishFrame()
            }
        }
        frameJob?.start()
    }

    /**
     * The loop continues while loading, while settling frames remain or while any tween is still
     * running.
     */
    fun active(): Boolean = !closed && presentationActive && motionEnabled &&
        (loading == true || settlingFrames > 0 || coarse.running || detail.running || morph.running)

    /**
     * Animator duration scale, falling back to 1 when it is not finite or negative.
     */
    fun scale(): Float {
        // Values such as NaN, infinity or -1 fall back to 1.
        val value = durationScale()
        return if (value.isFinite() && value >= 0f) value else 1f
    }

    companion object {
        /**
         * Each value starts at 0 and eases with FastOutSlowInEasing over the given number of
         * milliseconds.
         */
        @JvmStatic
        fun animation(duration: Int) =
            AnimatedValue(0f, FloatToVector, tween(duration, easing = FastOutSlowInEasing)) { null }
    }
}
