/*
 * Draws a pull-to-refresh indicator: a stroked circular arc with a small chevron head, whose
 * angles, rotation and head scale come from progress.nativePullRefreshArrow(). bindProgress stores
 * the new progress, recomputes that geometry and springs the ink alpha toward 1 once progress
 * reaches 1, or toward 0.3 below that. The animation calls invalidate, and onDraw combines the
 * stored geometry with the animated alpha. The accessibility overrides expose the same progress as
 * a 0 to 1 range with a spoken percent, and the running animation job is cancelled on detach.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.garravan.reverb.R
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.spring

internal class PullArrowView(
    context: Context,
    private val density: Float,
    internal var color: Int,
    private var progress: Float,
    private val scope: CoroutineScope
) : View(context) {
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.BUTT
            strokeWidth = 2.5f * density
        }
    private val bounds = RectF()
    private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
    /**
     * Geometry read by onDraw; bindProgress replaces it together with progress.
     */
    private var values = progress.nativePullRefreshArrow()
    private var inkJob: Job? = null
    /**
     * The Animatable starts at this target, so a newly built view shows its resting alpha without
     * animating.
     */
    private var targetAlpha = if (progress >= 1f) 1f else 0.3f
    private val inkAlpha = Animatable(targetAlpha)

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        ViewCompat.setScreenReaderFocusable(this, true)
    }

    override fun onDetachedFromWindow() {
        inkJob?.cancel()
        inkJob = null
        super.onDetachedFromWindow()
    }

    fun bindProgress(nextProgress: Float) {
        progress = nextProgress
        values = nextProgress.nativePullRefreshArrow()
        val nextTarget = if (nextProgress >= 1f) 1f else 0.3f
        targetAlpha = nextTarget
        // Cancelling first leaves at most one coroutine driving inkAlpha, so rapid progress
        // updates do not leave older animations fighting over the value.
        inkJob?.cancel()
        inkJob = scope.launch {
            // The block passed to animateTo calls invalidate, so onDraw picks up each new
            // inkAlpha.value.
            inkAlpha.animateTo(nextTarget, spring(1f, 1_600f)) {
                invalidate()
            }
        }
    }

    /**
     * Reporting ProgressBar only while progress is above zero lets screen readers treat the arrow
     * as a progress indicator during a pull and as a plain view at rest.
     */
    override fun getAccessibilityClassName(): CharSequence = if (progress > 0f) {
        ProgressBar::class.java.name
    } else {
        View::class.java.name
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = getAccessibilityClassName()
        if (progress > 0f) {
            // The range carries the raw progress, while the spoken percent below is first clamped
            // to 0 to 1.
            info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                0f,
                1f,
                progress
            )
            // Only exact 0 and 1 report 0% and 100%; everything in between stays within 1..99.
            val percent = progress.coerceIn(0f, 1f).let { normalized ->
                when {
                    // Example: 0.004 gives 0.4, which rounds to 0 and is raised to 1; 0.996 gives
                    // 99.6, which rounds to 100 and is lowered to 99.
                    normalized == 0f -> 0
                    normalized == 1f -> 100
                    else -> (normalized * 100f).roundToInt().coerceIn(1, 99)
                }
            }
            val description = context.getString(R.string.template_percent, percent)
            // API 30 and later has a native state description; earlier releases get the same text
            // under the extras key that the AndroidX compat wrapper reads.
            if (Build.VERSION.SDK_INT >= 30) {
                AccessibilityNodeInfoCompat.wrap(info).setStateDescription(description)
            } else {
                info.extras.putCharSequence(
                    "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                    description
                )
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = 2.5f * density
        // The stroke is centered on the radius, so its inner edge sits 5.5 dp from the center. At
        // density 2 the stroke is 5 px and the radius is 11 + 2.5 = 13.5 px, giving 27 px square
        // bounds.
        val radius = 5.5f * density + stroke / 2f
        val centerX = width / 2f
        val centerY = height / 2f
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        val baseAlpha = Color.alpha(color)
        // Scales the color's own alpha by the animated factor, adding 0.5 for rounding: alpha 255
        // at factor 0.3 gives 76.5 + 0.5 = 77.
        val animatedAlpha = (
            baseAlpha *
                inkAlpha.value +
                0.5f
            ).toInt().coerceIn(0, 255)
        // Keeps the RGB of color and swaps in the animated alpha byte.
        paint.color = (color and 0x00FFFFFF) or (animatedAlpha shl 24)
        // Both rotations below stack on the canvas, and restoreToCount undoes them together, so
        // later drawing on this canvas is not rotated.
        val saveCount = canvas.save()
        canvas.rotate(values.rotation, centerX, centerY)
        canvas.drawArc(
            bounds,
            values.startAngle,
            values.endAngle - values.startAngle,
            false,
            paint
        )
        val scale = values.scale
        val headWidth = 10f * density * scale
        val headHeight = 5f * density * scale
        // The head is centered on x = centerX + radius. At density 2 and scale 1 it is 20 px wide
        // and 10 px tall, starting 10 px left of that line.
        val arrowLeft = centerX + radius - headWidth / 2f
        val arrowTop = centerY - stroke
        // rewind clears the path but keeps its storage, since the path is rebuilt on every draw.
        path.rewind()
        path.moveTo(arrowLeft, arrowTop)
        path.lineTo(arrowLeft + headWidth / 2f, arrowTop + headHeight)
        path.lineTo(arrowLeft + headWidth, arrowTop)
        canvas.rotate(values.endAngle - stroke, centerX, centerY)
        canvas.drawPath(path, paint)
        canvas.restoreToCount(saveCount)
    }
}
