/*
 * Draws an indeterminate spinner as a round-capped stroked arc whose sweep grows and shrinks while
 * the whole arc turns. A coroutine launched on the supplied scope waits on the frame clock,
 * updates progress and rotation, then invalidates, and onDraw renders from those two fields.
 * updateScheduling is the single gate that starts or cancels that loop. Attach, detach,
 * visibility, presentation changes and the system animator duration scale setting all go through
 * it. Color changes run through an animated transition that repaints, and an optional grain layer
 * is drawn over the stroke.
 */
package garravan.ui.components

import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import garravan.ui.animation.core.AnimationPlayTime
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.ViewGrain
import garravan.ui.runtime.MonotonicFrameClock

open class NativeCircularProgress(
    context: Context,
    color: Int,
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    private val durationScale: () -> Float,
    private var thicknessDp: Float,
) : View(context) {
    /**
     * The color transition is the only thing that changes this paint later, and stroke width is
     * recomputed from thicknessDp on every draw.
     */
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            this.color = color
        }
    private val arc = RectF()
    private val arcPath = Path()
    private val arcFill = Path()
    /**
     * Lazy so it is built on first use, after paint exists; its update callback copies channel 0
     * of the transition into the paint and repaints.
     */
    private val colorMotion: ViewColorTransition by lazy {
        ViewColorTransition(
            this,
            intArrayOf(paint.color),
            {
                paint.color = colorMotion.color(0)
                invalidate()
            },
            durationScale,
        )
    }
    private val clock = AnimationPlayTime(false)
    private var grain: ViewGrain? = null
    private var frameJob: Job? = null
    /**
     * Its handler is bound to the main looper, so updateScheduling runs on the UI thread whenever
     * the global animator duration scale setting changes.
     */
    private val scaleObserver =
        object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = updateScheduling()
        }
    /**
     * Fraction of a full circle swept by the arc, kept between 0.1 and 0.87 by the frame loop;
     * rotation is in degrees.
     */
    private var progress = 0.1f
    private var rotation = 0f
    private var presentationActive = true
    private var grainEnabled = false

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            forceHasOverlappingRendering(false)
        }
    }

    override fun getAccessibilityClassName(): CharSequence = "android.widget.ProgressBar"

    internal fun bindSurfacePreset(preset: NativeSurfacePreset?) {
        val amount = preset?.foregroundGrain ?: 0f
        grainEnabled = amount > 0f
        grain = Matrix.bindGrainLayer(this, grain, amount)
    }

    internal fun setColorImmediately(next: Int) {
        // The snap is skipped only when the paint already has the color and no transition is
        // running, because a transition still in flight could otherwise overwrite it.
        if (paint.color == next && !colorMotion.isInterpolating()) return
        colorMotion.snap(next)
    }

    fun setColor(next: Int) = colorMotion.retarget(next)

    fun setStrokeWidthDp(value: Float) {
        if (thicknessDp == value) return
        thicknessDp = value
        invalidate()
    }

    fun setPresentationActive(active: Boolean) {
        if (presentationActive == active) return
        presentationActive = active
        updateScheduling()
    }

    final override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.contentResolver
            .registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                scaleObserver,
            )
        clock.reset()
        updateScheduling()
    }

    final override fun onDetachedFromWindow() {
        context.contentResolver.unregisterContentObserver(scaleObserver)
        frameJob?.cancel()
        frameJob = null
        super.onDetachedFromWindow()
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateScheduling()
    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateScheduling()
    }

    final override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The width is converted from dp on each draw, so setStrokeWidthDp only needs to
        // invalidate.
        paint.strokeWidth = thicknessDp * resources.displayMetrics.density
        val stroke = paint.strokeWidth / 2f
        // Insetting the bounds by half the stroke keeps the whole stroke inside the view: a 4 px
        // stroke on a 48 px view gives an arc box of 2 to 46.
        arc.set(stroke, stroke, width - stroke, height - stroke)
        // Rotation is applied around the center and undone by restoreToCount, so the grain path
        // below is drawn in the same rotated coordinates as the arc.
        val count = canvas.save()
        canvas.rotate(rotation, width / 2f, height / 2f)
        canvas.drawArc(arc, 0f, 360f * progress, false, paint)
        // Grain is skipped while the paint is fully transparent. getFillPath turns the stroked arc
        // into its filled outline, so the grain gets the shape that is actually painted, round
        // caps included.
        val activeGrain = if (grainEnabled && paint.alpha != 0) grain else null
        if (activeGrain != null) {
            arcPath.rewind()
            arcPath.addArc(arc, 0f, 360f * progress)
            arcFill.rewind()
            if (paint.getFillPath(arcPath, arcFill))
                activeGrain.draw(canvas, arcFill, paint.alpha)
        }
        canvas.restoreToCount(count)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Clearing range info leaves no numeric value, so accessibility services get only the
        // in-progress state text.
        info.rangeInfo = null
        val label = context.getString(R.string.in_progress)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            info.stateDescription = label
        } else {
            // Before API 30 the state text goes into the extras key that AndroidX compat reads.
            @Suppress("DEPRECATION")
            info.extras.putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY", label)
        }
    }

    fun updateScheduling() {
        // Any one of these conditions stops the frame loop, so no frames are requested while the
        // view is inactive, detached or hidden.
        if (
            !presentationActive ||
            !isAttachedToWindow ||
            !isShown ||
            windowVisibility != View.VISIBLE
        ) {
            frameJob?.cancel()
            frameJob = null
            return
        }

        val scale = durationScale()
        val jobActive = frameJob?.isActive == true
        // Animations are turned off: show a static arc instead of spinning.
        if (scale == 0f) {
            frameJob?.cancel()
            frameJob = null
            // 1440 degrees is four whole turns, so the static arc is drawn at its unrotated
            // position with the largest sweep.
            rotation = 1440f
            progress = 0.87f
            clock.reset()
            invalidate()
            return
        }
        // Only one frame loop may run, so repeated calls while it is alive do nothing.
        if (jobActive) return

        frameJob =
            scope.launch {
                // Elapsed time is counted from the first frame this job sees, so every restart
                // begins a fresh cycle.
                var startNanos = -1L
                while (isActive) {
                    frames.withFrameNanos { frameTimeNanos ->
                        if (startNanos < 0L) startNanos = frameTimeNanos
                        // Dividing by the duration scale stretches time: at scale 2, 1333 ms of
                        // frames count as 666.5 ms. At scale 1 and 333.25 ms, phase is 0.25 and
                        // sweep is 0.5, which gives a progress of 0.1 + 0.77 × 0.5 = 0.485.
                        val elapsed = (frameTimeNanos - startNanos) / 1_000_000f / durationScale()
                        val phase = (elapsed / 1333f) % 1f
                        // The arc grows during the first half of a cycle and shrinks during the second.
                        val sweep = if (phase < 0.5f) phase * 2f else (1f - phase) * 2f
                        progress = 0.1f + (0.87f - 0.1f) * sweep
                        // 0.36 degrees per ms is one turn per second, and the modulo wraps after
                        // four turns, every 4000 ms.
                        rotation = (elapsed * 0.36f) % 1440f
                        invalidate()
                    }
                }
            }
    }
}
