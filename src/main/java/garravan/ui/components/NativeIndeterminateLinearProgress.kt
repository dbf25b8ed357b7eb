/*
 * Draws an indeterminate linear progress bar whose two indicator segments are moved every frame by
 * a shared NativeIndeterminateLinearMotion. Attaching resets the motion, registers a
 * duration-scale listener that feeds a conflated channel, and launches a loop on the frame clock.
 * Detaching or releaseAnimation undoes all of it, and onDraw only reads the four head and tail
 * fractions the loop writes.
 */
package garravan.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.runtime.MonotonicFrameClock

internal class NativeIndeterminateLinearProgress(
    context: Context,
    indicatorShape: Int,
    colorRole: Int,
    thicknessDp: Float,
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    private val durationScale: () -> Float,
) : NativeLinearProgressView(context, indicatorShape, colorRole, thicknessDp) {
    private val motion = NativeIndeterminateLinearMotion()
    private var frameJob: Job? = null
    private var scaleChanges: Channel<Unit>? = null
    private var scaleListener: AutoCloseable? = null

    init {
        isFocusable = false
    }

    /**
     * Returns null because an indeterminate bar has no value to report.
     */
    override val accessibilityProgress: Float? get() = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        motion.clock.reset()
        motion.firstHead = 0f
        motion.firstTail = 0f
        motion.secondHead = 0f
        motion.secondTail = 0f
        val scaleChanges = Channel<Unit>(Channel.CONFLATED)
        this.scaleChanges = scaleChanges
        try {
            scaleListener = scaleListener(context, scaleChanges)
            // The result is discarded. The call sits inside the try so that a throw from it, or
            // from listener registration, reaches the catch. The catch releases whatever was
            // already set up and rethrows the original error, with any release failure attached as
            // suppressed.
            durationScale()
            frameJob = scope.launch(frames) {
                frameLoop(scaleChanges)
            }
        } catch (e: Throwable) {
            try {
                releaseAnimation()
            } catch (suppressed: Throwable) {
                e.addSuppressed(suppressed)
            }
            throw e
        }
    }

    override fun onDetachedFromWindow() {
        try {
            releaseAnimation()
        } finally {
            super.onDetachedFromWindow()
        }
    }

    fun releaseAnimation() {
        frameJob?.cancel()
        frameJob = null
        // Closing the channel also ends the loop by itself, because its next tryReceive reports
        // closed.
        scaleChanges?.close()
        scaleChanges = null
        val listener = scaleListener
        // The field is cleared before close runs, so a failing close never leaves a listener that
        // would be closed a second time.
        scaleListener = null
        motion.clock.reset()
        motion.firstHead = 0f
        motion.firstTail = 0f
        motion.secondHead = 0f
        motion.secondTail = 0f
        if (listener != null) {
            listener.close()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val widthPx = width.toFloat()
        val heightPx = height.toFloat()
        val progress = motion
        // This is the gap between segments as a fraction of the width: 4 dp when the view is
        // taller than wide, otherwise 4 dp plus the height. Example: 200 dp wide and 4 dp tall
        // gives (4 + 4) / 200 = 0.04.
        val safeAreaFraction = if (heightPx > widthPx) {
            4f / (widthPx / density)
        } else {
            (4f + heightPx / density) / (widthPx / density)
        }
        // Pieces are painted in order: color index 1 ahead of the first head, the first indicator,
        // color 1 between the indicators, the second indicator, then color 1 behind the second
        // tail. Each piece is skipped when its span is empty. With a gap of 0.04 and firstHead
        // 0.5, this piece runs from 0.54 to 1.
        if (progress.firstHead < 1f - safeAreaFraction) {
            drawProgressLine(
                canvas,
                start = if (progress.firstHead > 0f) safeAreaFraction + progress.firstHead else 0f,
                end = 1f,
                color = colors.color(1),
            )
        }
        if (progress.firstHead - progress.firstTail > 0f) {
            drawProgressLine(
                canvas,
                start = progress.firstHead,
                end = progress.firstTail,
                color = colors.color(0),
            )
        }
        if (progress.firstTail > safeAreaFraction) {
            drawProgressLine(
                canvas,
                start = if (progress.secondHead > 0f) safeAreaFraction + progress.secondHead else 0f,
                end = if (progress.firstTail < 1f) progress.firstTail - safeAreaFraction else 1f,
                color = colors.color(1),
            )
        }
        if (progress.secondHead - progress.secondTail > 0f) {
            drawProgressLine(
                canvas,
                start = progress.secondHead,
                end = progress.secondTail,
                color = colors.color(0),
            )
        }
        if (progress.secondTail > safeAreaFraction) {
            drawProgressLine(
                canvas,
                start = 0f,
                end = if (progress.secondTail < 1f) progress.secondTail - safeAreaFraction else 1f,
                color = colors.color(1),
            )
        }
    }

    private suspend fun frameLoop(scaleChanges: Channel<Unit>) {
        while (currentCoroutineContext().isActive) {
            val scale = durationScale()
            // withFrameNanos { it } suspends until the next frame and yields its timestamp, which
            // advances the motion together with the scale read just before.
            val now = frames.withFrameNanos { it }
            motion.advance(now, scale)
            postInvalidateOnAnimation()
            // Scale signals are only drained here, and a closed channel returns from the loop.
            val change = scaleChanges.tryReceive()
            if (change.isClosed) return
        }
    }

    private fun scaleListener(context: Context, scaleChanges: Channel<Unit>): AutoCloseable? {
        // API 33 and later use ValueAnimator's scale listener. Older versions observe the global
        // animator duration scale setting on the main looper. In both cases the returned
        // AutoCloseable unregisters the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val listener = ValueAnimator.DurationScaleChangeListener {
                scaleChanges.trySend(Unit)
            }
            ValueAnimator.registerDurationScaleChangeListener(listener)
            return AutoCloseable {
                ValueAnimator.unregisterDurationScaleChangeListener(listener)
            }
        }
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                scaleChanges.trySend(Unit)
            }
        }
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        return AutoCloseable {
            context.contentResolver.unregisterContentObserver(observer)
        }
    }
}
