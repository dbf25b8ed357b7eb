/*
 * One row of a settings or action menu: an optional leading icon, a label and, for a selected
 * option, a trailing check. Clicks come through the menu window's pointer dispatch (its click node
 * wraps input) or through performClick, and run the bound action while the row is enabled. A
 * pressed row is drawn under a translucent overlay of its content colour.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import garravan.ui.components.NativeColorScheme
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.NativeClickIndication
import garravan.ui.interaction.view.NativePressToken
import garravan.ui.interaction.view.NativeStateToken
import garravan.ui.text.TextStyle
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Rows are rebound rather than rebuilt. bindOption and bindAction both feed bind, which swaps the
 * label, colours, icon view and action, then rebinds the ReverbClickController. The controller's
 * press, release and cancel calls fill the presses set that onDraw reads. Input is read against
 * pointerRoot when it is set, and against the row otherwise. Once close has run, the row runs no
 * action and every later binding is inactive. Measured with an unspecified width, as
 * SettingsMenuContent does, the row reports the width its content wants.
 */
internal class SettingsMenuItemView(
    context: Context,
    style: TextStyle,
    private val density: DensityWithConverter,
    resolver: PlatformFontResolver,
    palette: NativeColorScheme,
    private val interestedParent: Function1<*, *>,
) : ViewGroup(context), AutoCloseable {
    /** The menu window whose pointer dispatch reaches this row; null while the menu is not shown. */
    var pointerRoot: SettingsMenuWindow? = null
    private val label = ParagraphView(context, style, density, resolver, palette.onSurface)
    /**
     * Created on the first bind that has an icon, reused by later binds, and removed by a bind
     * without one.
     */
    private var icon: OnboardingIconView? = null
    private val check = OnboardingIconView(context, ReverbIcon.Check, palette.onSurface)
    private var action: (() -> Unit)? = null
    /**
     * Set by close and never cleared. It makes performClick refuse and keeps every later binding
     * inactive.
     */
    private var closed = false
    private val pressedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Open press tokens, compared by identity; the overlay shows while any token is open.
     */
    private val presses: MutableSet<NativePressToken> = Collections.newSetFromMap(IdentityHashMap())

    val input = ReverbClickController(
        host = this,
        environment = object : NativeClickEnvironment {
            // Touches are read against the menu window while it is set, and against this row
            // otherwise.
            override val nativeInputRoot: View get() = pointerRoot ?: this@SettingsMenuItemView

            override val minimumTouchWidthPx: Float get() = 48f * density.density

            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx

            override fun interestedParent(event: MotionEvent): Boolean = false

            // A down counts only inside the row's own bounds, which are half-open at width and
            // height.
            override fun admitDown(event: MotionEvent): Boolean =
                event.x >= 0f && event.y >= 0f && event.x < width && event.y < height

            override fun longPressOwnershipChanged(highest: Boolean) = Unit
        },
        indication = object : NativeClickIndication {
            override fun stateEnter(token: NativeStateToken) = Unit
            override fun stateExit(token: NativeStateToken) = Unit
            // Each press adds its token and redraws. Release and cancel remove it, so the overlay
            // clears when the last open press ends.
            override fun press(token: NativePressToken) {
                presses += token
                invalidate()
            }
            override fun cancel(token: NativePressToken) {
                presses -= token
                invalidate()
            }
            override fun release(token: NativePressToken) {
                presses -= token
                invalidate()
            }
        },
    )

    init {
        setWillNotDraw(false)
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Stays hidden until bindOption shows it for the selected option.
        check.visibility = GONE
        addView(label)
        addView(check)
    }

    /** Binds a dropdown option; the selected option shows the check and the primary colour. */
    fun bindOption(label: String, selected: Boolean, palette: NativeColorScheme, onSelected: () -> Unit) {
        // A selected option's label takes the primary colour. Options have no icon and are always
        // enabled.
        bind(label, if (selected) palette.primary else palette.onSurface, null, 0, true, onSelected)
        // The check is retinted on every option bind, even while it is hidden.
        check.bind(ReverbIcon.Check, palette.primary)
        check.visibility = if (selected) VISIBLE else GONE
        isSelected = selected
    }

    /** Binds an action menu entry with its icon, colours and enabled state. */
    fun bindAction(entry: ReverbMenuAction) {
        bind(entry.label, entry.textColor, entry.icon, entry.iconColor, entry.enabled, entry.onClick)
        check.visibility = GONE
    }

    /**
     * Replaces the action, text, colours, icon and enabled state together, then rebinds input. It
     * requests a new layout because the label or icon may change the row's width.
     */
    private fun bind(text: String, color: Int, iconKind: ReverbIcon?, iconColor: Int, enabled: Boolean, onClick: () -> Unit) {
        action = onClick
        label.setText(text)
        label.setTextColor(color)
        // The pressed overlay's colour comes from the label colour, passed through
        // reverbColorWithAlpha with 0.1.
        pressedPaint.color = reverbColorWithAlpha(0.1f, color)
        if (iconKind == null) {
            icon?.let(::removeView)
            icon = null
        } else {
            val view = icon ?: OnboardingIconView(context, iconKind, iconColor).also { icon = it; addView(it) }
            view.bind(iconKind, iconColor)
        }
        isEnabled = enabled
        contentDescription = text
        // Input is live only for an enabled row that has not been closed. The binding clicks
        // through performClick, so taps and accessibility clicks pass the same checks.
        input.bind(NativeClickBinding(this, enabled && !closed, { performClick() }))
        requestLayout()
        invalidate()
    }

    override fun performClick(): Boolean {
        // The base call always runs first, so listeners and the click accessibility event fire
        // even when no action runs.
        super.performClick()
        val run = action ?: return false
        // A disabled or closed row reports the click as not handled.
        if (!isEnabled || closed) return false
        run()
        return true
    }

    override fun close() {
        // Only the first call clears the action, cancels any open press and then unbinds.
        if (closed) return
        closed = true
        action = null
        input.cancel()
        input.bind(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        input.attached = true
        // Rebinds from the current state on reattach. A row that was never bound has no action and
        // stays inactive.
        input.bind(NativeClickBinding(this, isEnabled && !closed && action != null, { performClick() }))
    }

    override fun onDetachedFromWindow() {
        // The controller is detached before the view leaves the window.
        input.detached()
        super.onDetachedFromWindow()
    }

    private fun dp(value: Float) = (value * density.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val iconSize = MeasureSpec.makeMeasureSpec(dp(24f), MeasureSpec.EXACTLY)
        icon?.measure(iconSize, iconSize)
        check.measure(iconSize, iconSize)
        // The first pass finds the label's natural width with no limit.
        label.measure(unspecified, unspecified)
        // 12dp padding at both ends, 12dp between an icon or check and the label; rows are at
        // least 48dp tall.
        val iconWidth = if (icon != null) dp(24f) + dp(12f) else 0
        val checkWidth = if (check.visibility == VISIBLE) dp(12f) + dp(24f) else 0
        // At density 2, with an icon, no check and a 200px label, this is 48 + 72 + 200 = 320px.
        // resolveSize keeps that under an unspecified spec and caps it under an AT_MOST limit.
        val wanted = dp(12f) * 2 + iconWidth + label.measuredWidth + checkWidth
        val width = resolveSize(wanted, widthMeasureSpec)
        val labelWidth = max(0, width - dp(12f) * 2 - iconWidth - checkWidth)
        // The second pass gives the label only what is left, which can make it taller. For
        // example, when the width is capped at 280px, the label gets 280 − 48 − 72 = 160px.
        label.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.AT_MOST), unspecified)
        // The height is the label plus 8dp above and below, but at least 48dp; for example, 96px
        // at density 2.
        setMeasuredDimension(width, resolveSize(max(dp(48f), label.measuredHeight + dp(16f)), heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        fun place(view: View, start: Int) {
            // start is measured from the leading edge and is mirrored from the right in RTL.
            val x = if (rtl) width - start - view.measuredWidth else start
            val y = (height - view.measuredHeight) / 2
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }
        var start = dp(12f)
        icon?.let { place(it, start); start += it.measuredWidth + dp(12f) }
        place(label, start)
        // The check sits 12dp from the trailing edge, whatever the label's width.
        if (check.visibility == VISIBLE) place(check, width - dp(12f) - check.measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        // Only the press overlay is drawn here; the menu's fill is painted by SettingsMenuContent.
        if (presses.isNotEmpty()) canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), pressedPaint)
    }
}
