/*
 * The check mark at the end of an incident card: a 24dp glyph centred in a 48dp touch target.
 * Touches go to the card's click controller (input), pointer dispatch reaches it through
 * endpoint, and accessibility offers the check and the options menu as actions, with clickLabel
 * naming the click when set. geometryChanged runs after every layout so the card can remeasure
 * its indication. checked, selecting and canMutate are written by IncidentBody.bindSelection.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import garravan.ui.geometry.RoundedGroupGeometry
import garravan.ui.input.phase.NativeClickPhaseEndpoint
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.ViewClickController
import kotlin.math.roundToInt

internal class IncidentCheckTarget(
    context: Context,
    var density: Float,
    val texts: ReverbIncidentTexts,
    private val onCheckClick: () -> Boolean,
    private val onMenuAction: () -> Boolean,
) : ViewGroup(context), NativeClickPhaseHost {
    val glyph = Glyph(context)
    var checked = false
    var selecting = false
    var canMutate = false
    var clickLabel: String? = null
    var input: ViewClickController? = null
    var endpoint: ViewClickPhaseEndpoint? = null
    var geometryChanged: (() -> Unit)? = null
    var hitGeometry: RoundedGroupGeometry? = null

    override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = checkNotNull(endpoint)

    init {
        isClickable = true
        isLongClickable = true
        addView(glyph)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = input?.touch(event) == true

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        info.isChecked = checked
        info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, clickLabel))
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean = when (action) {
        AccessibilityNodeInfo.ACTION_CLICK -> onCheckClick()
        AccessibilityNodeInfo.ACTION_LONG_CLICK -> onMenuAction()
        else -> super.performAccessibilityAction(action, arguments)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val glyphSize = MeasureSpec.makeMeasureSpec((24f * density).roundToInt(), MeasureSpec.EXACTLY)
        glyph.measure(glyphSize, glyphSize)
        val target = (48f * density).roundToInt()
        setMeasuredDimension(resolveSize(target, widthMeasureSpec), resolveSize(target, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val x = (width - glyph.measuredWidth) / 2
        val y = (height - glyph.measuredHeight) / 2
        glyph.layout(x, y, x + glyph.measuredWidth, y + glyph.measuredHeight)
        geometryChanged?.invoke()
    }

    /** Draws the current check icon; bind swaps the icon when it changes and applies the tint. */
    class Glyph(context: Context) : View(context) {
        var currentIcon: ReverbIcon? = null
        var glyph = ReverbIconDrawable(ReverbIcon.Unchecked, resources.displayMetrics.density, 0)
        var publishedTint = 0

        fun setTintImmediately(tint: Int) {
            publishedTint = tint
            glyph.setTint(tint)
            invalidate()
        }

        fun bind(icon: ReverbIcon, tint: Int) {
            if (currentIcon != icon) {
                currentIcon = icon
                glyph = ReverbIconDrawable(icon, resources.displayMetrics.density, tint)
                glyph.setBounds(0, 0, width, height)
            }
            setTintImmediately(tint)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            glyph.setBounds(0, 0, w, h)
        }

        override fun onDraw(canvas: Canvas) {
            glyph.setLayoutDirection(layoutDirection)
            glyph.draw(canvas)
        }
    }
}
