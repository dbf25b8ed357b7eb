/*
 * Draws a slim progress track: the filled part in the primary colour from the start, the remaining
 * part in the secondary container colour after a small gap, and a dot at the far end, all mirrored
 * in right-to-left layouts. `bind` pushes each new progress value and environment. When
 * accessibility is enabled and the value changed, it posts a single `Runnable` that sends
 * content-change events. `bindAccessibility` attaches the geometry and exposure check that
 * `sourceNode` uses to decide whether the node is present, hidden and where it lies on screen. The
 * node describes itself as a 0–1 float range with a percentage state description.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import app.garravan.reverb.R
import kotlin.math.abs
import kotlin.math.roundToInt
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

internal class SettingsCalibrationProgressView(
    context: Context,
    private var environment: ReverbViewEnvironment,
) : View(context) {
    /**
     * A single `Paint` is shared by `onDraw` and `line`, so each drawing step sets its own colour,
     * style and cap before use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val manager = context.getSystemService(AccessibilityManager::class.java)
    private var progress = 0f
    private var semanticsPosted = false
    /**
     * The last progress value that accessibility events were sent for, or skipped for, so that an
     * unchanged value sends nothing.
     */
    private var lastSemanticsProgress = progress
    private var geometryToken: Any? = null
    private var geometry: NativePlainTextViewGeometry? = null
    private var exposure: (() -> Boolean)? = null
    /**
     * The posted flag is cleared first so a later `bind` can post again. If progress goes 0.2 →
     * 0.5 → 0.2 before this runs, `previous` equals `progress` and no event is sent.
     */
    private val semanticsChanged = Runnable {
        semanticsPosted = false
        val previous = lastSemanticsProgress
        lastSemanticsProgress = progress
        if (progress == previous || !isAttachedToWindow) return@Runnable
        val activeManager = manager
        if (activeManager?.isEnabled != true) return@Runnable
        val sourceNode = sourceNode()
        // A null node, meaning no geometry is bound, still sends events; only a bound node that
        // reports not present suppresses them.
        if (sourceNode != null && !sourceNode.present) return@Runnable
        sourceContentEvent(AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION)
        sourceContentEvent(AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED)
    }

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        ViewCompat.setScreenReaderFocusable(this, true)
        if (Build.VERSION.SDK_INT >= 29) isForceDarkAllowed = false
    }

    fun bind(
        nextProgress: Float,
        nextEnvironment: ReverbViewEnvironment,
    ) {
        // Desired size depends on density, so only a density change needs a new layout; any other
        // change just redraws.
        val sameDensity = environment.textDensity.density == nextEnvironment.textDensity.density
        // NaN and infinite values become 0, and finite values are clamped, so 1.3 becomes 1 and
        // -0.2 becomes 0.
        val next = if (nextProgress.isFinite()) {
            nextProgress.coerceIn(0f, 1f)
        } else {
            0f
        }
        val sameProgress = progress == next
        environment = nextEnvironment
        progress = next
        if (!sameDensity) requestLayout()
        invalidate()
        val activeManager = manager
        if (!sameProgress &&
            isAttachedToWindow &&
            activeManager?.isEnabled == true &&
            !semanticsPosted
        ) {
            semanticsPosted = true
            post(semanticsChanged)
        } else if (!isAttachedToWindow || activeManager?.isEnabled != true) {
            lastSemanticsProgress = progress
        }
    }

    fun bindAccessibility(
        newGeometry: NativePlainTextViewGeometry,
        newExposure: () -> Boolean,
    ): AutoCloseable {
        // A fresh identity object lets each returned closer recognise whether its own binding is
        // still the current one.
        val token = Any()
        geometryToken = token
        geometry = newGeometry
        exposure = newExposure
        // Only clears the binding if no newer one has replaced it.
        return AutoCloseable {
            if (geometryToken ===token) {
                geometryToken = null
                geometry = null
                exposure = null
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Changes made while detached are absorbed into the baseline, so attaching alone sends no
        // event.
        lastSemanticsProgress = progress
    }

    override fun onDetachedFromWindow() {
        // Drops any pending announcement and resets the flag so a `bind` after reattaching can
        // post again.
        removeCallbacks(semanticsChanged)
        semanticsPosted = false
        super.onDetachedFromWindow()
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The desired size is 240 × 4 dp, for example 480 × 8 px at density 2, adjusted by
        // `resolveSize` to the parent's constraints.
        val density = environment.textDensity.density
        setMeasuredDimension(
            resolveSize((240f * density).roundToInt(), widthMeasureSpec),
            resolveSize((4f * density).roundToInt(), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val density = environment.textDensity.density
        val barHeight = height.toFloat()
        // Gap between the filled and remaining track, as a fraction of the width.
        val printableProgress = (if (height>width) {
            4f
        } else {
            barHeight / density + 4f
        }) / (width / density)
        // Example: width 480, height 8, density 2 gives a gap of (4 + 4) / 240 ≈ 0.033. At
        // progress 0.5 the remaining track starts at 0.533. Near the start the gap shrinks to the
        // progress itself, and the remaining track is skipped once its start passes 1.
        val printableStart = progress
        val printableEnd = printableStart + minOf(progress, printableProgress)
        if (printableEnd <= 1f) {
            line(printableEnd, 1f, environment.palette.secondaryContainer, canvas)
        }
        line(0f, progress, environment.palette.primary, canvas)
        // The dot is 4 dp wide, capped at the bar height. With an 8 px bar at density 2 the inset
        // is 0, so the dot centre sits 4 px from the end.
        val markerDiameter = minOf(4f * density, barHeight)
        val inset = minOf((barHeight - markerDiameter)/2f, 6f*density)
        paint.style = Paint.Style.FILL
        paint.color = environment.palette.primary
        val checkpoint = canvas.save()
        try {
            // Mirroring about the centre moves the dot to the left end in right-to-left layouts.
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                canvas.translate(width / 2f, height / 2f)
                canvas.scale(-1f, 1f)
                canvas.translate(-width / 2f, -height / 2f)
            }
            canvas.drawCircle(
                width - markerDiameter / 2f - inset,
                height / 2f,
                markerDiameter / 2f,
                paint,
            )
        } finally {
            canvas.restoreToCount(checkpoint)
        }
    }

    private fun line(
        start: Float,
        end: Float,
        color: Int,
        canvas: Canvas,
    ) {
        paint.color = color
        // The stroke is as thick as the view is tall, so each segment fills the full height.
        paint.strokeWidth = height.toFloat()
        paint.style = Paint.Style.STROKE
        val measuredWidth = width.toFloat()
        val measuredHeight = height.toFloat()
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the segment is mirrored, so its ends swap sides.
        var startX = measuredWidth * if (rtl) 1f - end else start
        var endX = measuredWidth * if (rtl) 1f - start else end
        // In a view taller than it is wide, butt caps are used and even a zero-length segment is
        // drawn.
        val y = if (measuredHeight > measuredWidth) {
            paint.strokeCap = Paint.Cap.BUTT
            measuredHeight / 2f
        } else {
            // Zero-length segments are skipped; the negated comparison also skips NaN lengths.
            if (!(abs(end - start) > 0f)) return
            // The ends are clamped by half the height so the round caps stay inside the view. For
            // example, 480 × 8 clamps x to the range 4–476.
            startX = startX.coerceIn(measuredHeight/2f, measuredWidth - measuredHeight / 2f)
            endX = endX.coerceIn(measuredHeight/2f, measuredWidth - measuredHeight / 2f)
            paint.strokeCap = Paint.Cap.ROUND
            measuredHeight / 2f
        }
        canvas.drawLine(
            startX,
            y,
            endX,
            measuredHeight/2f,
            paint
        )
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        // Events carry a generic class and no text; the value reaches screen readers through the
        // node info instead.
        event.className = View::class.java.name
        event.isEnabled = true
        event.text.clear()
        event.contentDescription = null
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reporting the `ProgressBar` class lets screen readers treat the view as a progress
        // indicator.
        info.className = ProgressBar::class.java.name
        info.isEnabled = true
        info.isFocusable = false
        info.isFocused = false
        info.isClickable = false
        info.isLongClickable = false
        info.isSelected = false
        info.isCheckable = false
        info.isChecked = false
        info.text = null
        info.contentDescription = null
        info.setBoundsInParent(Rect())
        info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0f,1f,progress)
        // Exact 0 and 1 map to 0 % and 100 %; any other value is rounded into 1–99, so 0.004 reads
        // 1 % and 0.996 reads 99 %.
        val stateDescription = context.getString(R.string.template_percent, when{
            progress==0f -> 0
            progress == 1f -> 100
            else -> (progress*100f).roundToInt().coerceIn(1,99)
        })
        // Below API 30 the text is stored under the androidx compat extras key, where compat-based
        // readers look for it.
        if (Build.VERSION.SDK_INT >= 30) {
            info.stateDescription = stateDescription
        } else info.extras.putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY", stateDescription)
        // Iterating from the end keeps each index valid if the list shrinks as actions are
        // removed.
        for (index in info.actionList.indices.reversed()) info.removeAction(info.actionList[index])
        info.addAction(
            if (isAccessibilityFocused) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
            },
        )
        // When a source node is bound, it fills in the node last, so its values override those set
        // above.
        sourceNode()?.populate(info)
    }

    override fun performAccessibilityAction(
        action: Int,
        arguments: Bundle?,
    ): Boolean =
        when (action) {
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
            -> super.performAccessibilityAction(action, arguments)

            else -> false
        }

    /**
     * The node is withheld only when a bound source reports not present; with no binding, the
     * default node is created.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (sourceNode()?.present == false) null else super.createAccessibilityNodeInfo()

    private fun sourceContentEvent(changeType: Int) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        event.className = View::class.java.name
        event.isEnabled = true
        event.packageName = context.packageName
        event.contentChangeTypes = changeType
        event.setSource(this)
        // The event is routed through the parent; with no parent, nothing is sent.
        parent?.requestSendAccessibilityEvent(this, event)
    }

    private fun sourceNode(): NativeSourceAccessibilityNode? {
        val nativeGeometry = geometry ?: return null
        val snapshot =
            nativeGeometry.capture(this, garravan.ui.geometry.Offset.Zero, semanticsBoundsInView())
        val bounds = snapshot?.let { nativeMergedRoleBoundsInScreen(it, isLaidOut) } ?: Rect()
        // Hidden unless exposed, and whenever any ancestor is transparent or not visible.
        var hidden = exposure?.invoke() != true
        var ancestor: View? = this
        while (ancestor != null) {
            if (ancestor.alpha == 0f || ancestor.visibility != VISIBLE) hidden = true
            ancestor = ancestor.parent as? View
        }
        // The node counts as present only when attached, shown, captured and with non-empty
        // visible bounds in the root.
        val present = isAttachedToWindow && isShown && snapshot != null && !snapshot.visibleBoundsInRoot.isEmpty
        return NativeSourceAccessibilityNode(
            present = present,
            hidden = hidden,
            visibleToUser = present && !hidden,
            boundsInScreen = bounds,
        )
    }

    internal fun semanticsBoundsInView(): garravan.ui.geometry.Rect {
        // The inset is rounded to whole pixels, so density 2.625 gives 26 px rather than 26.25.
        val inset = (10f * environment.textDensity.density).roundToInt().toFloat()
        return garravan.ui.geometry.Rect(0f, -inset, width.toFloat(), height + inset)
    }
}
