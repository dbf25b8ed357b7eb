/*
 * A settings row that pairs a large body label with a material switch and asks for a toggle on
 * touch, key, hover-driven or accessibility activation. A toggle request only calls `changed` with
 * the opposite of the stored `checked`; the row keeps its shown state until `bind` is called with
 * the new value. `bind` stores `checked`, `enabled` and `environment` and pushes them into the
 * label style, the switch and the interaction helper, which handles all pointer and activation-key
 * input. Screen readers see the whole row as one switch node built by
 * `ReverbMergedRowAccessibility`, and `close` drops the callback and cancels pending interactions.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import kotlin.math.roundToInt
import garravan.ui.components.atMost
import garravan.ui.components.exact
import garravan.ui.geometry.Rect

class SettingsToggleRowView(
    context: Context,
    labelText: String,
    checked: Boolean,
    enabled: Boolean,
    environment: ReverbViewEnvironment,
    onActivate: () -> View?,
    private val dimDisabledText: Boolean,
    private var changed: ((Boolean) -> Unit)?,
) : ViewGroup(context), NativeClickPhaseHost, NativeMergedRowAccessibilityHost, AutoCloseable {
    private val label = environment.paragraph(
        context,
        labelText,
        ReverbTextRole.BODY_LARGE,
        environment.palette.onSurface,
    )
    private val switch = ReverbMaterialSwitchView(context, environment.palette, checked, enabled)
    private val interactions = OnboardingNativeInteractions(
        this,
        this,
        false,
        false,
        null,
        onActivate,
    )
    private var checked = checked
    private var enabled = enabled
    private var environment = environment
    private var gap = 0
    private var labelWidth = 0
    /**
     * The state lambda reads the fields on every query, so accessibility always reports the values
     * from the latest `bind`; only the label is listed as a descendant because the switch is
     * hidden from accessibility.
     */
    override val mergedRowAccessibility: ReverbMergedRowAccessibility = run {
        val descendants = listOf(label)
        ReverbMergedRowAccessibility(
            this,
            NativeMergedRowRole.SWITCH,
            {
                NativeMergedRowAccessibilityState(
                    this.enabled,
                    this.checked,
                    null,
                    descendants,
                )
            },
            {
                // Toggles through the accessibility action; reports whether the change was delivered.
                val callback = this.changed?.takeIf { this.enabled }
                callback?.invoke(!this.checked)
                callback != null
            },
            null,
        )
    }

    init {
        isClickable = true
        isFocusable = this.enabled
        isEnabled = this.enabled
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Blocking descendant focus makes the row itself the single focus target, so keys reach
        // this view's `onKeyDown` and `onKeyUp` rather than the switch.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        ViewCompat.setScreenReaderFocusable(label, false)
        // Hiding the switch keeps screen readers from announcing a second switch next to the
        // merged row node.
        switch.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        addView(label)
        addView(switch)
        addView(mergedRowAccessibility.roleView)
        setAccessibilityDelegate(mergedRowAccessibility)
        // Running `bind` here gives the initial state the same styling path as every later update.
        bind(checked, enabled, this.environment)
    }

    override val hasAccessibilitySemanticNode: Boolean get() = true
    override val mergesAccessibilityDescendants: Boolean get() = true
    override val accessibilityBoundsInView: Rect? get() = null

    /**
     * The merged accessibility helper supplies the children instead of the default traversal,
     * which is why super is not called.
     */
    @Suppress("MissingSuperCall")
    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(children)
    }

    override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = interactions.pointerEndpoint

    fun bind(checked: Boolean, enabled: Boolean, environment: ReverbViewEnvironment) {
        this.checked = checked
        this.enabled = enabled
        this.environment = environment
        val palette = environment.palette
        interactions.bind(palette.onSurface, enabled)
        isEnabled = enabled
        isFocusable = enabled
        environment.bindParagraphStyle(
            label,
            ReverbTextRole.BODY_LARGE,
            if (enabled || !dimDisabledText) palette.onSurface else palette.onSurfaceVariant,
        )
        switch.setPalette(palette)
        switch.setEnabled(enabled)
        // The switch is only reset when its value differs, so binds that keep the value leave the
        // switch alone.
        if (switch.checked != checked) {
            switch.checked = checked
            switch.requestLayout()
            switch.invalidate()
        }
        requestLayout()
    }

    override fun close() {
        changed = null
        interactions.cancel()
    }

    override fun performClick(): Boolean {
        // Returning before super means a disabled or callback-less row neither runs click
        // listeners nor sends the click accessibility event.
        if (!enabled || changed == null) return false
        super.performClick()
        // `changed` and `enabled` are read again because listeners run by `super.performClick` may
        // have closed or disabled the row.
        val callback = changed?.takeIf { enabled } ?: return false
        callback(!checked)
        return true
    }

    override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        interactions.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        interactions.attached()
    }

    override fun onDetachedFromWindow() {
        interactions.detached()
        super.onDetachedFromWindow()
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // The non-short-circuit `or` makes the helper see every hover event even when super
        // already handled it.
        return super.onHoverEvent(event) or interactions.input.hover(event)
    }

    /**
     * Touches never reach `View.onTouchEvent`, so touch activation comes only from the interaction
     * helper.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        interactions.input.touch(event)

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        interactions.focusChanged(gainFocus)
    }

    /**
     * Only the four activation keys go to the helper, and both down and up, so it can pair press
     * with release; other keys keep default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> interactions.input.key(event)
            else -> super.onKeyDown(keyCode, event)
        }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> interactions.input.key(event)
            else -> super.onKeyUp(keyCode, event)
        }

    /**
     * Example at density 2 and width 400: horizontal inset 56, content 344; a 104-wide switch
     * leaves gap min(24, 240) = 24 and labelWidth 344 - 104 - 24 = 216.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val horizontal = dp(14) * 2
        val content = (width - horizontal).coerceAtLeast(0)
        val switchMeasureSpec = atMost(content)
        val unconstrained = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        switch.measure(switchMeasureSpec, unconstrained)
        // When the switch fills the content width, gap and label width both clamp to 0 instead of
        // going negative.
        gap = minOf(dp(12), (content - switch.measuredWidth).coerceAtLeast(0))
        labelWidth = (content - switch.measuredWidth - gap).coerceAtLeast(0)
        label.measure(exact(labelWidth), unconstrained)
        val contentHeight = maxOf(label.measuredHeight, switch.measuredHeight)
        // The row is at least 64dp tall, otherwise content plus 8dp above and below; with density
        // 2 and 64px content that is max(128, 96) = 128.
        val rowHeight = maxOf(dp(64), contentHeight + dp(8) * 2)
        mergedRowAccessibility.roleView.measure(
            exact(width),
            exact(rowHeight),
        )
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(rowHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Mirrors the start offset in RTL and centers the child vertically inside the padded row.
        fun place(child: View, start: Int) {
            // In RTL the start offset is measured from the right edge: width 400, start 28, child
            // 216 gives x = 156.
            val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - start - child.measuredWidth else start
            val padding = dp(8)
            // With height 128, 16px padding and a 64px child, y = 16 + (128 - 32 - 64) / 2 = 32.
            val y = padding + ((height - dp(8) * 2 - child.measuredHeight) / 2f).roundToInt()
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }

        val inset = dp(14)
        place(label, inset)
        place(switch, inset + labelWidth + gap)
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
        // The helper is told about the new size only after all children are placed.
        interactions.measured()
    }

    /**
     * Uses the current environment's density, so a `bind` with a new environment changes the
     * insets on the next measure.
     */
    private fun dp(value: Int): Int = (value * environment.textDensity.density).roundToInt()
}
