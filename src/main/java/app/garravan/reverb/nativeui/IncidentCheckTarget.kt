/*
 * The check mark at the end of an incident card: a 24dp glyph centred in a 48dp touch target.
 * Touches go to the card's click controller (input), pointer dispatch reaches it through
 * endpoint, and accessibility offers the check and the options menu as actions, with clickLabel
 * naming the click when set. geometryChanged runs after every layout so the card can remeasure
 * its indication.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint
import kotlin.math.roundToInt

class IncidentCheckTarget(
    context: Context,
    private val density: Float,
    private val onCheckClick: () -> Unit,
    private val onMenuAction: () -> Unit,
) : ViewGroup(context), NativeClickPhaseHost {
    val glyph = OnboardingIconView(context, ReverbIcon.Unchecked, 0)
    var checked = false
    var clickLabel: String? = null
    var input: ReverbClickController? = null
    var endpoint: ReverbClickPhaseEndpoint? = null
    var geometryChanged: (() -> Unit)? = null

    override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = requireNotNull(endpoint)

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
        AccessibilityNodeInfo.ACTION_CLICK -> { onCheckClick(); true }
        AccessibilityNodeInfo.ACTION_LONG_CLICK -> { onMenuAction(); true }
        else -> super.performAccessibilityAction(action, arguments)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val glyphSize = (24f * density).roundToInt()
        glyph.measure(MeasureSpec.makeMeasureSpec(glyphSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(glyphSize, MeasureSpec.EXACTLY))
        val target = (48f * density).roundToInt()
        setMeasuredDimension(resolveSize(target, widthMeasureSpec), resolveSize(target, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val x = (width - glyph.measuredWidth) / 2
        val y = (height - glyph.measuredHeight) / 2
        glyph.layout(x, y, x + glyph.measuredWidth, y + glyph.measuredHeight)
        geometryChanged?.invoke()
    }
}
