/*
 * Draws a pull-to-refresh indicator as a stroked circular arc with a chevron arrow at its tail. A
 * caller sets progress, then calls updateGeometry to recompute rotation, arc angles and arrow
 * scale, and calls updateInkTarget to fade the ink when progress crosses 1. onDraw reads only
 * these cached fields. Color changes step through a ViewColorTransition whose callback stores the
 * color and redraws. The ink animation runs in the supplied scope, and its job is cancelled when
 * the view leaves the window.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.ViewCompat
import app.garravan.reverb.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.view.ViewColorTransition
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 下拉刷新指示器：按 [progress] 绘制圆弧与末端箭头，未达阈值时以淡色绘制。 */
class NativePullRefreshArrowView(
    context: Context,
    initialDensity: Float,
    initialStyle: NativePullRefreshIndicatorStyle,
    initialColor: Int,
    initialProgress: Float,
    private val scope: CoroutineScope,
) : View(context) {
    internal var density = initialDensity
    internal var style = initialStyle
    internal var color = initialColor
    internal var progress = initialProgress
    internal val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
        strokeWidth = 2.5f * density
    }
    private val bounds = RectF()
    private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
    private var arrowScale = 0f
    private var rotation = 0f
    private var startAngle = 0f
    private var endAngle = 0f
    // 进度达到 1 前以淡色绘制，达到后变为全不透明。
    internal val inkAlpha = Animatable(if (progress >= 1f) 1f else 0.3f)
    /**
     * Remembers the last requested alpha so updateInkTarget launches an animation only when
     * progress moves to the other side of 1, not on every call.
     */
    private var targetAlpha = if (progress >= 1f) 1f else 0.3f
    private var inkJob: Job? = null
    internal lateinit var colorMotion: ViewColorTransition

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        ViewCompat.setScreenReaderFocusable(this, true)
        updateGeometry()
        colorMotion = ViewColorTransition(this, intArrayOf(initialColor), ::publishColor, null)
    }

    fun setColor(value: Int) {
        colorMotion.retarget(value)
    }

    private fun publishColor() {
        color = colorMotion.color(0)
        invalidate()
    }

    /** 由 [progress] 计算圆弧的旋转、起止角与箭头缩放。 */
    fun updateGeometry() {
        // p stays 0 until progress passes 0.4 and reaches 1 at progress 1; for example, progress
        // 0.7 gives (0.7 − 0.4) × 5/3 = 0.5.
        val p = max(min(1f, progress) - 0.4f, 0f) * 5f / 3f
        // Tension grows only once |progress| passes 1 and is capped at 2. At that cap, tension −
        // tension²/4 peaks at 1, so over-pulling adds at most one to overshoot.
        val tension = (abs(progress) - 1f).coerceIn(0f, 2f)
        val overshoot = -1f * 0.25f + 0.4f * p + (tension - tension * tension / 4f)
        val turn = (overshoot * 0.5f)
        rotation = turn
        startAngle = turn * 360f
        // Tracing progress 0.7: overshoot is −0.25 + 0.2 = −0.05, turn is −0.025, start is −9° and
        // end is (0.4 − 0.025) × 360 = 135°, with arrowScale 0.5.
        endAngle = (0.8f * p + turn) * 360f
        arrowScale = min(1f, p)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (inkAlpha.value != targetAlpha) animateInkTo(targetAlpha)
    }

    override fun onDetachedFromWindow() {
        inkJob?.cancel()
        inkJob = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = 2.5f * density
        // Half the stroke is added to the radius so the arc's inner edge sits 5.5 dp from the
        // center.
        val radius = 5.5f * density + stroke / 2f
        val centerX = width / 2f
        val centerY = height / 2f
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        // 渐显 alpha 乘入颜色自身的 alpha 分量。
        val alpha = (Color.alpha(color) * inkAlpha.value + 0.5f).toInt().coerceIn(0, 255)
        // The combined alpha replaces the top byte and the RGB bits are kept; an opaque color at
        // ink 0.3 gives (255 × 0.3 + 0.5) → 77.
        paint.color = (alpha shl 24) or (color and 0x00FFFFFF)
        // The saved count is restored in finally, so the rotations below never leak into later
        // drawing on this canvas, even if a draw call throws.
        val restore = canvas.save()
        val arrowWidth = 10f * density * arrowScale
        val arrowHeight = 5f * density * arrowScale
        val tipX = centerX - arrowWidth / 2f + radius
        val tipY = centerY - stroke
        path.rewind()
        // The three points form an open chevron whose middle vertex lies arrowHeight below its
        // ends; at arrowScale 0 it collapses to a single point.
        path.moveTo(tipX, tipY)
        path.lineTo(tipX + arrowWidth / 2f, tipY + arrowHeight)
        path.lineTo(tipX + arrowWidth, tipY)
        try {
            canvas.rotate(rotation, centerX, centerY)
            canvas.drawArc(bounds, startAngle, endAngle - startAngle, false, paint)
            // 转到弧尾后绘制箭头。
            canvas.rotate(endAngle - stroke, centerX, centerY)
            canvas.drawPath(path, paint)
        } finally {
            canvas.restoreToCount(restore)
        }
    }

    override fun getAccessibilityClassName(): CharSequence = if (progress > 0f) {
        "android.widget.ProgressBar"
    } else "android.view.View"

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = accessibilityClassName
        if (progress > 0f) {
            info.setRangeInfo(
                AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0f, 1f, progress,
                )
            )
            // 0% 与 100% 只在端点出现，其余取整后限制在 1..99。
            val fraction = progress.coerceIn(0f, 1f)
            // For example, 0.004 rounds to 0 and is raised to 1, while 0.996 rounds to 100 and is
            // lowered to 99.
            val percent = when (fraction) {
                0f -> 0
                1f -> 100
                else -> (fraction * 100f).roundToInt().coerceIn(1, 99)
            }
            val state = context.getString(R.string.template_percent, percent)
            if (Build.VERSION.SDK_INT >= 30) {
                info.stateDescription = state
            } else {
                // Below API 30 the state goes into the node extras, under the key that AndroidX
                // accessibility compat reads for state descriptions.
                info.extras.putCharSequence(
                    "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                    state,
                )
            }
        }
    }

    /** 进度跨过阈值时把淡色动画到新的目标 alpha。 */
    fun updateInkTarget() {
        val target = if (progress >= 1f) 1f else 0.3f
        if (targetAlpha == target) return
        targetAlpha = target
        animateInkTo(target)
    }

    // Each frame of the spring from style.effects calls invalidate, so onDraw picks up the new
    // inkAlpha value.
    private fun animateInkTo(target: Float) {
        inkJob = scope.launch {
            inkAlpha.animateTo(target, style.effects) { invalidate() }
        }
    }
}
