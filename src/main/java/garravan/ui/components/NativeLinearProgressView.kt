/*
 * Draws flat progress lines on a canvas and presents the view to accessibility services as a
 * read-only progress bar. Subclasses call drawProgressLine from their drawing code and supply
 * accessibilityProgress, which becomes both the node's range and its percent state text.
 * bindAccessibility attaches a SlotHolder4 and an exposure check. sourceNode combines these with
 * attachment, visibility and ancestor alpha to decide whether a node is created at all and how it
 * is filled in. Until a binding exists, the node is built from the base View info plus the
 * progress-bar fields set here.
 */
package garravan.ui.components

import app.garravan.reverb.`ReverbService$$ExternalSyntheticApiModelOutline0`

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import garravan.ui.common.SlotHolder4
import app.garravan.reverb.R
import kotlin.math.abs
import kotlin.math.roundToInt
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.ViewGrain
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

/**
 * Shared base for flat progress lines: owns the paint, grain, color transition
 * and line drawing, and reports itself to accessibility services as a
 * progress bar.
 */
abstract class NativeLinearProgressView(
    context: Context,
    startColor: Int,
    endColor: Int,
    var density: Float,
) : View(context) {
    /**
     * Shared by every drawProgressLine call, which resets color, stroke width, style and cap each
     * time, so no earlier setting carries over between lines.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Built over the start and end colors, with a callback that only calls invalidate(), so a
     * redraw is requested whenever the transition invokes it.
     */
    val colors: ViewColorTransition = ViewColorTransition(
        this,
        intArrayOf(startColor, endColor),
        { invalidate() },
        null,
    )

    var geometry: SlotHolder4? = null
    /**
     * Identity object of the current binding; the unbind lambda compares against it by reference.
     */
    var geometryToken: Any? = null
    /**
     * A null check, or one that returns false, leaves the node marked hidden in sourceNode.
     */
    var exposure: (() -> Boolean)? = null

    /**
     * Scratch paths reused across draws: linePath holds the centerline, and lineFill receives its
     * stroked outline for grain drawing.
     */
    val linePath: Path = Path()

    val lineFill: Path = Path()

    /**
     * Grain is drawn only when this is true, grain is non-null and the paint is not fully
     * transparent.
     */
    var grainEnabled: Boolean = false
    var grain: ViewGrain? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        if (Build.VERSION.SDK_INT >= 29) {
            `ReverbService$$ExternalSyntheticApiModelOutline0`.m(this)
        }
    }

    /** The fill fraction exposed as the node's progress; null leaves no range. */
    abstract val accessibilityProgress: Float?

    fun bindAccessibility(_geometry: SlotHolder4, exposureCheck: (() -> Boolean)?): () -> Unit {
        // A fresh object per call ties each returned lambda to its own binding; for example, after
        // binding A and then binding B, calling A's unbind leaves B intact.
        val token = Any()
        geometryToken = token
        geometry = _geometry
        exposure = exposureCheck
        // Unbinds only while this binding is still the current one.
        return {
            if (geometryToken === token) {
                geometryToken = null
                geometry = null
                exposure = null
            }
        }
    }

    final override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        val node = sourceNode()
        // A bound node that is not present suppresses the node entirely; with no binding,
        // sourceNode is null and the default info is returned.
        if (node != null && !node.present) {
            return null
        }
        return super.createAccessibilityNodeInfo()
    }

    /** Draws a line from [start] to [end] (fractions of the width, mirrored in RTL) in [color], with grain when enabled. */
    fun drawProgressLine(canvas: Canvas, start: Float, end: Float, color: Int) {
        paint.color = color
        // The stroke width equals the view height, so the stroke fills the full thickness around
        // the vertical center.
        paint.strokeWidth = height.toFloat()
        paint.style = Paint.Style.STROKE

        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()

        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // In RTL the fractions are mirrored: with start 0.2 and end 0.5 on a 200px view, startX is
        // 100 and endX is 160.
        val startX = (if (rtl) 1f - end else start) * viewWidth
        val endX = (if (rtl) 1f - start else end) * viewWidth

        val activeGrain: ViewGrain?
        val fillPath: Path?
        if (viewHeight > viewWidth) {
            val y = viewHeight / 2f
            paint.strokeCap = Paint.Cap.BUTT
            canvas.drawLine(/* startX = */ startX,
                /* startY = */ y,
                /* stopX = */ endX,
                /* stopY = */ y,
                /* paint = */ paint)
            activeGrain = grain
            // takeIf yields lineFill only when grain applies; the also block then rebuilds the
            // centerline and converts it into its stroked outline using the current width and cap.
            fillPath = lineFill.takeIf { grainEnabled && paint.alpha != 0 && activeGrain != null }
                ?.also {
                    linePath.rewind()
                    linePath.moveTo(/* x = */ startX, /* y = */ y)
                    linePath.lineTo(/* x = */ endX, /* y = */ y)
                    it.rewind()
                    paint.getFillPath(/* src = */ linePath, /* dst = */ it)
                }
        } else if (abs(end - start) > 0f) {
            val y = viewHeight / 2f
            // Round caps reach half the stroke width (y) past each end, so both ends are clamped
            // to [y, width − y] to keep the caps inside the view; for example, width 200 and
            // height 4 give y 2 and a range of 2..198.
            val maxX = viewWidth - y
            val fillStart = startX.coerceIn(y, maxX)
            val fillEnd = endX.coerceIn(y, maxX)
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawLine(/* startX = */ fillStart,
                /* startY = */ y,
                /* stopX = */ fillEnd,
                /* stopY = */ y,
                /* paint = */ paint)
            activeGrain = grain
            fillPath = lineFill.takeIf { grainEnabled && paint.alpha != 0 && activeGrain != null }
                ?.also {
                    linePath.rewind()
                    linePath.moveTo(/* x = */ fillStart, /* y = */ y)
                    linePath.lineTo(/* x = */ fillEnd, /* y = */ y)
                    it.rewind()
                    paint.getFillPath(/* src = */ linePath, /* dst = */ it)
                }
        } else {
            // No line is drawn, so grain is skipped.
            activeGrain = null
            fillPath = null
        }

        // Grain is drawn over the stroked outline with the paint's alpha, and runs only when a
        // fill path was built.
        fillPath?.let { activeGrain?.grain?.drawGrain(canvas, it, paint.alpha) }
    }

    /** The view's bounds, extended by 10dp (rounded to whole pixels) above and below the line. */
    fun semanticsBoundsInView(): garravan.ui.geometry.Rect {
        // For example, density 2.75 gives 27.5, rounded to 28, so the bounds span -28 to height +
        // 28.
        val margin = (density * 10f).roundToInt().toFloat()
        return garravan.ui.geometry.Rect(0f, -margin, width.toFloat(), height + margin)
    }

    internal fun sourceNode(): NativeSourceAccessibilityNode? {
        // Without a binding there is no node, and callers fall back to default View behavior.
        val _geometry = geometry ?: return null
        val node = _geometry.capture(/* view = */ this, 0L, /* bounds = */ semanticsBoundsInView())
        // An empty rect is used when capture produced no node.
        val screenBounds = node?.let { nativeMergedRoleBoundsInScreen(node, isLaidOut) } ?: Rect()
        val exposed = exposure?.invoke() == true
        // Hidden when the view is not exposed, or when any ancestor, including this view, has zero
        // alpha or is not VISIBLE; the walk stops at the first parent that is not a View.
        var hidden = !exposed
        var ancestor: View? = this
        while (ancestor != null) {
            if (ancestor.alpha == 0f || ancestor.visibility != VISIBLE) hidden = true
            ancestor = ancestor.parent as? View
        }
        // Present requires attachment, shown state, a captured node and non-empty visible bounds
        // in root; the third argument is true only when the node is present and not hidden.
        val present = isAttachedToWindow && isShown && node != null && !node.visibleBoundsInRoot.isEmpty
        return NativeSourceAccessibilityNode(present, hidden, present && !hidden, screenBounds)
    }

    final override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        // Events carry the plain View class name and no text or content description.
        event.className = View::class.java.name
        event.isEnabled = true
        event.text.clear()
        event.contentDescription = null
    }

    final override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)

        // Reported as a ProgressBar with every interactive and checked state cleared.
        info.className = ProgressBar::class.java.name
        info.isEnabled = true
        info.isFocusable = false
        info.isFocused = false
        info.isClickable = false
        info.isLongClickable = false
        info.isSelected = false
        info.isCheckable = false
        info.isChecked = false

        val progress = accessibilityProgress
        info.text = null
        info.contentDescription = null
        info.setBoundsInParent(/* parentBounds = */ Rect())
        // The range is 0..1 to match the fraction; null progress leaves no RangeInfo.
        info.rangeInfo = progress?.let {
            AccessibilityNodeInfo.RangeInfo.obtain(
                /* type = */ AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                /* min = */ 0f,
                /* max = */ 1f,
                /* current = */ it
            )
        }

        // Only exact 0 and 1 read as 0% and 100%; anything in between stays within 1..99%.
        val stateDescription = progress?.let {
            // For example, 0.004 rounds to 0 and is raised to 1%, while 0.996 rounds to 100 and is
            // capped at 99%.
            val percent = when {
                it == 0f -> 0
                it == 1f -> 100
                else -> (it * 100f).roundToInt().coerceIn(1, 99)
            }
            context.getString(R.string.template_percent, percent)
        } ?: context.getString(R.string.in_progress)
        if (Build.VERSION.SDK_INT >= 30) {
            info.stateDescription = stateDescription
        } else {
            // Before API 30, the state goes into extras under the key that AndroidX compat reads.
            info.extras.putCharSequence(
                "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                stateDescription
            )
        }

        // Iterates over a reversed copy because removeAction changes the live list; afterwards
        // only the focus action added next remains before populate.
        info.actionList.toList().reversed().forEach { info.removeAction(it) }
        info.addAction(
            if (isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
        )
        // Runs last, after every field above is set.
        sourceNode()?.populate(info)
    }

    final override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // Only the two focus actions are handled; any other action returns false, matching the
        // single focus action offered.
        return when (action) {
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS ->
                super.performAccessibilityAction(action, arguments)

            else -> false
        }
    }

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 240x4 dp resolved against the specs; for example, density 3 gives 720x12 px
        // unless the parent constrains it.
        setMeasuredDimension(
            View.resolveSize(MEASURED_WIDTH_DP.times(density).roundToInt(), widthMeasureSpec),
            View.resolveSize(MEASURED_HEIGHT_DP.times(density).roundToInt(), heightMeasureSpec),
        )
    }

    final override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // A redraw is needed because drawProgressLine mirrors positions by layout direction.
        invalidate()
    }

    companion object {
        private const val MEASURED_WIDTH_DP = 240f
        private const val MEASURED_HEIGHT_DP = 4f
    }
}
