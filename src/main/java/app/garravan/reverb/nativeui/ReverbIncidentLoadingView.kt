/*
 * Draws a rotating, stroked progress arc whose motion is driven by a coroutine that waits on the
 * supplied frame clock for each frame time. Attaching or detaching, view and window visibility
 * changes, and changes to the system animator duration scale (seen through a ContentObserver) all
 * call updateScheduling. That method either cancels the frame job, draws a fixed pose when the
 * scale is zero, or starts one frame loop. Each frame works out rotation and sweep from the
 * nanoseconds elapsed since origin, then invalidates so that onDraw renders them. Accessibility
 * services see it as an indeterminate progress bar with a localized state description.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.garravan.reverb.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.runtime.MonotonicFrameClock

open class ReverbIncidentLoadingView(
  context: Context,
  color: Int,
  private val frames: MonotonicFrameClock,
  private val scope: CoroutineScope,
  internal val durationScale: () -> Number,
  private val strokeWidthDp: Float,
) : View(context) {
  /**
   * The stroke width is not set here; onDraw sets it on every draw from strokeWidthDp and the
   * current display density.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    this.color = color
  }
  private val arc = RectF()
  private var rotation = 0f
  /**
   * This is the fraction of a full circle that the arc sweeps, and onDraw multiplies it by 360.
   * After the first frame, frame keeps it within [LoadingArcSweep, 1].
   */
  internal var progress = 0.1f
  private var frameJob: Job? = null
  /**
   * This is the frame time in nanoseconds that elapsed time is measured from. It is reset to Unset
   * on attach and when the scale is zero.
   */
  internal var origin = Unset
  /**
   * It starts as NaN, so the first frame's comparison is always unequal and that frame captures
   * origin.
   */
  internal var lastScale = Float.NaN
  private val scaleObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) = updateScheduling()
  }

  override fun getAccessibilityClassName(): CharSequence = "android.widget.ProgressBar"

  init {
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    isFocusable = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
  }

  final override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    context.contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, scaleObserver)
    origin = Unset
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

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    // Clearing rangeInfo stops the node from reporting a determinate range, leaving only the "in
    // progress" state description.
    info.rangeInfo = null
    AccessibilityNodeInfoCompat.wrap(info).stateDescription = context.getString(R.string.in_progress)
  }

  fun setColor(value: Int) {
    if (paint.color == value) return
    paint.color = value
    invalidate()
  }

  final override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    paint.strokeWidth = strokeWidthDp * resources.displayMetrics.density
    val inset = paint.strokeWidth / 2f
    // The arc is kept circular by sizing both axes from the width.
    arc.set(inset, inset, width - inset, width - inset)
    val saved = canvas.save()
    canvas.rotate(rotation, width / 2f, height / 2f)
    canvas.drawArc(arc, 0f, 360f * progress, false, paint)
    canvas.restoreToCount(saved)
  }

  fun updateScheduling() {
    val eligible = isAttachedToWindow && isShown && windowVisibility == VISIBLE
    if (!eligible) {
      frameJob?.cancel()
      frameJob = null
      return
    }
    val scale = durationScale().toFloat()
    // When animations are off (scale 0), no loop runs and a fixed rotation and sweep are drawn
    // instead. Setting lastScale to 0 makes the next frame re-anchor origin, because frame resets
    // whenever lastScale <= 0.
    if (scale == 0f) {
      frameJob?.cancel()
      frameJob = null
      rotation = 1440f
      progress = 0.87f
      lastScale = 0f
      origin = Unset
      invalidate()
      return
    }
    // This keeps to one loop when several callbacks arrive while a loop is already running.
    if (frameJob?.isActive == true) return
    frameJob = scope.launch {
      // The loop checks eligibility again on every frame, so it ends by itself once the view stops
      // being attached and shown.
      while (isActive && isAttachedToWindow && isShown && windowVisibility == VISIBLE) {
        frames.withFrameNanos(::frame)
      }
    }
  }

  private fun frame(frameTimeNanos: Long) {
    val scale = durationScale().toFloat()
    // Origin is re-anchored when the scale changes, so rotation starts again from zero under the
    // new scale.
    if (lastScale != scale || lastScale <= 0f) {
      lastScale = scale
      origin = frameTimeNanos
    }
    // The scale appears in both the offset and the duration, so it cancels out. For example, at
    // scale 2 with elapsed equal to half of LoadingStatusDurationMillis, the ratio is 0.5
    // revolutions, which gives 180 degrees.
    val duration = LoadingStatusDurationMillis * scale
    val elapsed = (frameTimeNanos - origin) / 1_000_000f
    val timeOffset = elapsed * scale
    val rotationRevolutions = timeOffset / duration
    rotation = rotationRevolutions * 360f
    // The phase cycles through [0, LoadingStatusDurationScale²). Below 1 the sweep grows linearly,
    // from 1 to 2 it holds, from 2 to 3 it shrinks from 1, and after that it sits at the minimum.
    // The coerceIn then clamps the result.
    val secondary = ((elapsed / duration) % LoadingStatusDurationScale) * LoadingStatusDurationScale
    if (scale == LoadingStatusDurationScale) {
      progress = LoadingArcSweep
    } else if (secondary < 1f) {
      progress = LoadingGrowingArcSweep * secondary
    } else if (secondary < 2f) {
      progress = LoadingGrowingArcSweep
    } else if (secondary < 3f) {
      progress = 1f - LoadingGrowingArcSweep * (secondary - 2f)
    } else {
      progress = LoadingArcSweep
    }
    progress = progress.coerceIn(LoadingArcSweep, 1f)
    invalidate()
  }

  companion object {
    private const val Unset = Long.MIN_VALUE
    private const val LoadingArcSweep = LoadingStatusArcSweep
    private const val LoadingGrowingArcSweep = LoadingStatusGrowingArcSweep
  }
}
