/*
 * Draws a pill-shaped button with an optional 20dp leading icon and a label, centred as a group.
 * The corners are clipped by the view outline, or by a matching path when drawing in software.
 * Touch, hover, the four activation keys, focus, attach and cancel events go to an
 * OnboardingNativeInteractions instance. Accessibility comes from a ReverbMergedRowAccessibility
 * that acts as the view's delegate, and its role view is stretched over the whole button.
 * performClick and the accessibility click both run `action` only while `enabled` is true. close()
 * drops the action and cancels pending interactions.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.ViewCompat
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import kotlin.math.max
import kotlin.math.roundToInt
import garravan.ui.input.phase.NativePointerLayerShape

class CalibrationActionSurface(
    context: Context,
    var environment: ReverbViewEnvironment,
    onTap: () -> Unit,
    val leadingIcon: ReverbIcon?,
    var action: (() -> Unit)?,
) : ViewGroup(context),
    NativeClickPhaseHost,
    NativePointerLayerShape,
    NativeMergedRowAccessibilityHost,
    AutoCloseable {
    val label = ParagraphView(
        context,
        reverbButtonTextStyle(),
        environment.textDensity,
        environment.sharedFontResolver,
        environment.palette.primary,
    )
    val icon = leadingIcon?.let {
        OnboardingIconView(context, it, environment.palette.primary).apply {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }
    val interactions = OnboardingNativeInteractions(
        this,
        this,
        true,
        false,
        {},
        onTap,
    )
    /**
     * Separate from the View's own isEnabled state. It gates performClick, the accessibility
     * click, and the enabled value reported to accessibility.
     */
    @JvmField
    var enabled: Boolean = true
    /**
     * Pill outline in pixels, rebuilt in onSizeChanged and used only for clipping in software
     * drawing.
     */
    val path = Path()
    /**
     * The state lambda reads `enabled` each time it is called, so later changes are reported. The
     * click lambda returns true only when enabled and an action is set; it invokes the action on
     * the way.
     */
    override val mergedRowAccessibility = run {
        val children = listOf<View>(label)
        ReverbMergedRowAccessibility(
            this,
            NativeMergedRowRole.BUTTON,
            { NativeMergedRowAccessibilityState(enabled, null, null, children) },
            { enabled && action?.invoke() != null },
            null,
        )
    }

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Focus stays on the surface itself, and the label is also kept out of screen reader
        // focus, so the button is announced as one merged node.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        ViewCompat.setScreenReaderFocusable(label, false)
        icon?.let(::addView)
        addView(label)
        // The role view is added last, after the icon and label.
        addView(mergedRowAccessibility.roleView)
        accessibilityDelegate = mergedRowAccessibility
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: android.view.View, outline: Outline) {
                outline.setRoundRect(0, 0, width, height, minOf(width, height) / 2f)
            }
        }
        // Stops the system's forced dark mode from recolouring the palette colours on Android Q
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
    }

    private fun dp(value: Int): Int = (value * environment.textDensity.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val iconInset = dp(12)
        val verticalInset = dp(8)
        val fullWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        val fullHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
        // An UNSPECIFIED spec is treated as unlimited room. Otherwise the 12dp insets on both
        // sides are taken off first, and the result is clamped at zero.
        val horizontalAvailable = if (fullWidth) Int.MAX_VALUE else max(0, MeasureSpec.getSize(widthMeasureSpec) - (iconInset * 2))
        val verticalAvailable = if (fullHeight) Int.MAX_VALUE else max(0, MeasureSpec.getSize(heightMeasureSpec) - (verticalInset * 2))
        icon?.measure(
            MeasureSpec.makeMeasureSpec(minOf(dp(20), horizontalAvailable), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(minOf(dp(20), verticalAvailable), MeasureSpec.EXACTLY),
        )
        // Counts the icon plus a gap of up to 8dp. At density 1 with an EXACTLY 100px width: 76px
        // is available, the icon is 20px, iconWidth is 28, and the label may use up to 48px.
        val iconWidth = icon?.let { it.measuredWidth + minOf(dp(8), max(0, horizontalAvailable - it.measuredWidth)) } ?: 0
        label.measure(
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) else MeasureSpec.makeMeasureSpec(max(0, horizontalAvailable - iconWidth), MeasureSpec.AT_MOST),
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) else MeasureSpec.makeMeasureSpec(max(0, MeasureSpec.getSize(heightMeasureSpec) - (verticalInset * 2)), MeasureSpec.AT_MOST),
        )
        // A minimum of 58dp wide and 40dp tall keeps a short label from giving a tiny target.
        val measuredWidth = resolveSize(
            max(dp(58), (iconInset * 2) + iconWidth + label.measuredWidth),
            widthMeasureSpec,
        )
        val measuredHeight = resolveSize(
            max(dp(40), (verticalInset * 2) + max(label.measuredHeight, icon?.measuredHeight ?: 0)),
            heightMeasureSpec,
        )
        mergedRowAccessibility.roleView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(
            measuredWidth,
            measuredHeight,
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Works out the icon gap again from the final width, so it can differ from the measured
        // value when the parent assigns another size.
        val iconWidth = icon?.let { it.measuredWidth + minOf(dp(8), max(0, width - (dp(12) * 2) - it.measuredWidth)) } ?: 0
        // Centres the icon and label together. Example: width 120, label 40, iconWidth 28 gives
        // contentStart 26. In left-to-right the icon sits at 26 and the label at 54. In
        // right-to-left the icon sits at 74 and the label at 26.
        val contentStart = ((width - label.measuredWidth - iconWidth) / 2f).roundToInt()
        icon?.let {
            val left = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - contentStart - it.measuredWidth else contentStart
            val centeredTop = ((height - it.measuredHeight) / 2f).roundToInt()
            it.layout(left, centeredTop, left + it.measuredWidth, centeredTop + it.measuredHeight)
        }
        val labelLeft = icon?.let {
            if (layoutDirection == LAYOUT_DIRECTION_RTL) width - contentStart - iconWidth - label.measuredWidth else contentStart + iconWidth
        } ?: contentStart
        val labelTop = ((height - label.measuredHeight) / 2f).roundToInt()
        label.layout(labelLeft, labelTop, labelLeft + label.measuredWidth, labelTop + label.measuredHeight)
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
        // Tells the interactions that layout is complete, after every child has its final bounds.
        interactions.measured()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        path.rewind()
        path.addRoundRect(
            0f,
            0f,
            w.toFloat(),
            h.toFloat(),
            minOf(w, h) / 2f,
            minOf(w, h) / 2f,
            Path.Direction.CW,
        )
        // The outline provider reads the current width and height, so it must be asked again on
        // every resize. A square view becomes a circle because the radius is half the shorter
        // side.
        invalidateOutline()
    }

    override fun draw(canvas: Canvas) {
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
            return
        }
        // Without hardware acceleration, clip to the pill shape by hand.
        val checkpoint = canvas.save()
        try {
            canvas.clipPath(path)
            super.draw(canvas)
        } finally {
            // Restoring in finally keeps the canvas save stack balanced even if child drawing
            // throws.
            canvas.restoreToCount(checkpoint)
        }
    }

    override val nativeClickEndpoint: NativeClickPhaseEndpoint
        get() = interactions.pointerEndpoint

    /**
     * The radius handed over is half the shorter side converted to dp. For example, a 48px height
     * at density 2 gives 12.
     */
    override fun containsPointerLayer(x: Float, y: Float): Boolean = reverbGroupGeometry(
        width,
        height,
        environment.textDensity.density,
        minOf(width, height) / (environment.textDensity.density * 2f),
    ).contains(x, y)

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null

    override fun addChildrenForAccessibility(children: ArrayList<android.view.View>) =
        mergedRowAccessibility.addChildrenForAccessibility(children)

    override fun onAttachedToWindow() {
        // The interactions are told after attaching and before detaching, so they only see the
        // view while it is in a window.
        super.onAttachedToWindow()
        interactions.attached()
    }

    override fun onDetachedFromWindow() {
        interactions.detached()
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean =
        interactions.input.touch(event)

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val handled = super.onHoverEvent(event)
        // The default hover handling always runs first. Either side may report the event as
        // handled.
        return interactions.input.hover(event) || handled
    }

    /**
     * Only centre, Enter, numpad Enter and Space go to the interactions; all other keys get
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            interactions.input.key(event)
        } else {
            super.onKeyDown(keyCode, event)
        }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            interactions.input.key(event)
        } else {
            super.onKeyUp(keyCode, event)
        }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        interactions.focusChanged(gainFocus)
    }

    override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        interactions.cancel()
    }

    override fun performClick(): Boolean {
        if (!enabled || action == null) {
            return false
        }
        // Runs the default click handling, such as the listener and the accessibility event. Then
        // `enabled` and `action` are read again, so a listener that clears either one stops the
        // invoke.
        super.performClick()
        val run = if (enabled) action else null
        if (run == null) {
            return false
        }
        run.invoke()
        return true
    }

    override fun close() {
        // After close, performClick and the accessibility click return false because no action is
        // left.
        action = null
        interactions.cancel()
    }
}
