/*
 * A settings row that shows a title and a summary on the start side and a switch on the end side,
 * and presents them as one clickable, focusable, accessible control. Touch, hover, key, focus and
 * cancel events go to a ReverbClickController. The controller's press tokens drive the switch's
 * pressed look, and its activation calls performClick. Both performClick and the merged
 * accessibility action pass the negation of checked to the changed listener and leave checked as
 * it is. close() drops the listener and unbinds input, which also stops later reattachments from
 * rebinding.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.atMost
import garravan.ui.components.exact
import garravan.ui.interaction.view.NativeStateToken

import garravan.ui.interaction.view.NativePressToken

import garravan.ui.interaction.view.NativeClickIndication

import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * nativeInputRoot is a lambda that is called again each time the controller reads the input root,
 * so it can return a different view over time.
 */
internal class WakeLockRow(
    context: Context,
    checked: Boolean,
    internal var environment: ReverbViewEnvironment,
    nativeInputRoot: () -> View,
    private var changed: ((Boolean) -> Unit)?
) : ViewGroup(context), AutoCloseable, NativeMergedRowAccessibilityHost, NativeClickPhaseHost {

    internal val title = environment.paragraph(
        context, context.getString(R.string.wake_lock_label),
        ReverbTextRole.BODY_LARGE, environment.palette.onSurface
    )

    internal val summary = environment.paragraph(
        context, context.getString(R.string.wake_lock_summary),
        ReverbTextRole.BODY_SMALL, environment.palette.onSurfaceVariant
    )

    internal val switch = WakeSwitch(context, checked, environment)

    /**
     * The row's own copy of the state, read by performClick and the accessibility state; this
     * class never writes it after construction.
     */
    internal var checked: Boolean = checked

    /**
     * Set by onMeasure; onLayout centers the text block using textHeight, so both are stale until
     * the first measure pass.
     */
    private var textWidth = 0

    private var textHeight = 0

    /**
     * An identity set, so overlapping presses count separately: press A, press B, release A leaves
     * B and the switch stays pressed.
     */
    private val presses: MutableSet<NativePressToken> = Collections.newSetFromMap(IdentityHashMap())

    private val input = ReverbClickController(
        host = this,
        environment = object : NativeClickEnvironment {
            override val nativeInputRoot: View get() = nativeInputRoot()

            // 48 dp in pixels, for example 96 px at density 2.0; the minimum height uses the same
            // value.
            override val minimumTouchWidthPx: Float get() =
                48f * this@WakeLockRow.environment.textDensity.density

            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx

            override fun interestedParent(event: MotionEvent): Boolean = false

            override fun admitDown(event: MotionEvent): Boolean {
                // Built from the current width and height on every down, so the hit area follows
                // resizes without any cached state.
                val geometry = reverbGroupGeometry(
                    width, height, this@WakeLockRow.environment.textDensity.density, 0f
                )
                return geometry.acceptsPointer(
                    event.x, event.y, event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
                    minimumTouchWidthPx
                )
            }

            override fun longPressOwnershipChanged(highest: Boolean) = Unit
        },
        indication = object : NativeClickIndication {
            override fun stateEnter(token: NativeStateToken) = Unit
            override fun stateExit(token: NativeStateToken) = Unit
            override fun press(token: NativePressToken) {
                presses += token
                switch.pressed(presses.isNotEmpty())
            }
            // Removing a token that is not in the set changes nothing, so cancelling after a
            // release does not affect the other presses.
            override fun cancel(token: NativePressToken) {
                presses -= token
                switch.pressed(presses.isNotEmpty())
            }
            override fun release(token: NativePressToken) {
                presses -= token
                switch.pressed(presses.isNotEmpty())
            }
        }
    )

    override val nativeClickEndpoint: NativeClickPhaseEndpoint = ReverbClickPhaseEndpoint(input)

    /**
     * The state lambda reads checked at query time. The action lambda reports the action as
     * unhandled when no listener is set, and otherwise requests the negated value, as performClick
     * does.
     */
    override val mergedRowAccessibility: ReverbMergedRowAccessibility =
        ReverbMergedRowAccessibility(
            this,
            NativeMergedRowRole.SWITCH,
            {
                NativeMergedRowAccessibilityState(
                    enabled = true,
                    checked = this.checked,
                    clickLabel = null,
                    orderedChildren = listOf(title, summary)
                )
            },
            {
                val listener = this.changed
                if (listener == null) {
                    false
                } else {
                    listener(!this.checked)
                    true
                }
            },
            null
        )

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        isFocusable = true
        // Focus stays on the row and never moves to the switch. The title and summary are also
        // kept out of screen-reader focus, so only the merged node is announced.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        ViewCompat.setScreenReaderFocusable(title, false)

        ViewCompat.setScreenReaderFocusable(summary, false)

        switch.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        addView(title)
        addView(summary)
        addView(switch)
        // The role view is added last and laid out over the whole row, and it carries the merged
        // switch role.
        addView(mergedRowAccessibility.roleView)
        accessibilityDelegate = mergedRowAccessibility

        input.bind(
            NativeClickBinding(
                this,
                true,
                { performClick() }
            )
        )
    }

    /**
     * Replaces the default child list with the merged helper's list, so the children are not
     * exposed one by one.
     */
    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(children)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        input.attached = true
        // The rebind happens only while a listener exists; after close() the binding set to null
        // stays in place.
        if (changed != null) {
            input.bind(NativeClickBinding(this, true, ::performClick))
        }
    }

    override fun onDetachedFromWindow() {
        input.detached()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.focusChanged(gainFocus)
    }

    /**
     * super.onTouchEvent is never called, so the controller alone decides whether the touch is
     * consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = input.touch(event)

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // super runs first so the default hover handling still happens; the event counts as
        // handled if either side handled it.
        val base = super.onHoverEvent(event)
        return input.hover(event) || base
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        // Only activation keys go to the controller, on both down and up, so it sees a complete
        // key press.
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> input.key(event)

        else -> super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> input.key(event)

        else -> super.onKeyUp(keyCode, event)
    }

    override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        input.cancel()
    }

    override fun performClick(): Boolean {
        // Returning early here skips super.performClick and its side effects when there is no
        // listener.
        if (changed == null) return false
        super.performClick()
        // changed is read again because a click listener run by super.performClick may have called
        // close().
        val listener = changed ?: return false
        listener(!checked)
        return true
    }

    private fun dpToPx(value: Int): Int = (value * environment.textDensity.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size from the spec is used in every mode; resolveSize below applies the spec's
        // limits to the final size.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val horizontalPadding = dpToPx(14) * 2
        val available = (width - horizontalPadding).coerceAtLeast(0)
        // The switch width is capped to the available width, but its height stays 48 dp. At width
        // 1080 and density 3: padding 84, available 996, switch 144, textWidth 996 − 144 − 24 =
        // 828.
        val switchSize = dpToPx(48).coerceAtMost(available)
        switch.measure(exact(switchSize), exact(dpToPx(48)))
        textWidth = (available - switch.measuredWidth - dpToPx(8)).coerceAtLeast(0)
        title.measure(atMost(textWidth), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        summary.measure(atMost(textWidth), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        textHeight = title.measuredHeight + dpToPx(2) + summary.measuredHeight
        // A title of 60 plus a 6 px gap plus a summary of 45 gives 111. Taking the larger of that
        // and 144, then adding 72 of vertical padding, gives 216.
        val height = max(textHeight, switch.measuredHeight) + dpToPx(12) * 2
        mergedRowAccessibility.roleView.measure(exact(width), exact(height))
        setMeasuredDimension(
            View.resolveSize(width, widthMeasureSpec),
            View.resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = height
        val verticalPadding = dpToPx(12)
        // Content height inside the vertical padding; text and switch are centered in it.
        val contentHeight = (height - verticalPadding * 2).coerceAtLeast(0)
        // With height 216 and padding 36, contentHeight is 144 and textTop is (144 − 111) / 2 = 16
        // (after truncation), plus 36, which is 52.
        val textTop = ((contentHeight - textHeight) / 2f).toInt() + verticalPadding
        val leftX = dpToPx(14)
        place(title, leftX, textTop)
        place(summary, leftX, textTop + title.measuredHeight + dpToPx(2))
        // The switch is pinned to the end edge with a 14 dp margin and centered vertically in the
        // same way as the text.
        place(switch, width - dpToPx(14) - switch.measuredWidth, ((contentHeight - switch.measuredHeight) / 2f).toInt() + verticalPadding)
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
    }

    private fun place(child: View, left: Int, top: Int) {
        // In RTL the start offset is mirrored: width 1080, left 42, child width 828 gives x = 1080
        // − 42 − 828 = 210.
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - left - child.measuredWidth else left
        child.layout(x, top, x + child.measuredWidth, top + child.measuredHeight)
    }

    override fun close() {
        // Clearing the listener first makes any later performClick or accessibility action return
        // false.
        changed = null
        input.bind(null)
        switch.close()
    }
}
