/*
 * One segment of SettingsSegmentedControlView: the segment's icon, when it has one, and its label
 * on a rounded fill that springs to the palette's primary colour while the segment is chosen. A
 * click plays the press feedback and reports the segment; screen readers meet it as a radio button.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.NativeClickIndication
import garravan.ui.interaction.view.NativePressToken
import garravan.ui.interaction.view.NativeStateToken

import garravan.ui.animation.SpringValue
import garravan.ui.animation.VectorConverter
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.view.ViewSpringDriver
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb
import garravan.ui.runtime.State

import kotlin.math.roundToInt

/**
 * Keeps the segment's look in step with its chosen flag through a colour spring. backgroundDriver
 * hands each animated colour to publishFill, which repaints the pill fill and recolours the label
 * and icon from selectionInk. A tap can arrive through the screen's click phase nodes, via
 * nativeClickEndpoint and the ReverbClickController bound while attached, or through the merged
 * row's accessibility action. Both paths end in performClick, whose listener plays the press
 * feedback before reporting the segment. close unbinds the controller and closes the spring
 * driver.
 */
internal class SegmentCell(
    context: Context,
    private val item: SettingsSegment,
    private val index: Int,
    var chosen: Boolean,
    var environment: ReverbViewEnvironment,
    playPress: () -> Any?,
    onClick: () -> Unit,
) : ViewGroup(context), NativeMergedRowAccessibilityHost, NativeClickPhaseHost, AutoCloseable {
    /**
     * Declared before text and icon because their starting colours come from textColor(), which
     * reads it. Being a var, it can be replaced, and the new ink shows at the next publishFill.
     */
    var selectionInk = SettingsSelectionInk(environment.palette)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    val text = environment.paragraph(context, item.label, ReverbTextRole.BODY_MEDIUM, textColor())
    private val icon = item.icon?.let { OnboardingIconView(context, it, textColor()) }
    /**
     * Starts at the palette's primary when chosen and at colour value 0 otherwise, so the first
     * frame shows no animation. The vector converter works in the starting colour's colour space.
     */
    private val backgroundSpring = Color(if (chosen) environment.palette.primary else 0).let { initial ->
        SpringValue(initial, Color.VectorConverter(initial.colorSpace), SpringSpec<Color>())
    }
    /**
     * Runs the spring on this view's frames and hands every animated value to publishFill as an
     * ARGB int. Its durations follow context.reverbAnimatorDurationScale().
     */
    val backgroundDriver = ViewSpringDriver(this, backgroundSpring, { publishFill((it as Color).toArgb()) }, { context.reverbAnimatorDurationScale() })

    /** The fill's current animated colour. */
    @get:JvmName("getBackgroundState")
    val background: State<Color> = State { backgroundSpring.motion.value as Color }

    /**
     * Presents the cell as a radio button whose state is rebuilt from chosen and the label on each
     * query. Its click action goes through performClick, just like a tap.
     */
    override val mergedRowAccessibility = ReverbMergedRowAccessibility(
        this,
        NativeMergedRowRole.RADIO_BUTTON,
        { NativeMergedRowAccessibilityState(true, chosen, null, listOf(text)) },
        { performClick() },
        null,
    )

    /** The screen's click phase nodes feed taps to this controller, which clicks the cell. */
    private val input = ReverbClickController(
        this,
        object : NativeClickEnvironment {
            override val nativeInputRoot: View get() = rootView
            // A 48dp square minimum touch target; for example, 96px at density 2.
            override val minimumTouchWidthPx: Float get() = 48f * environment.textDensity.density
            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
            override fun interestedParent(parentEvent: MotionEvent): Boolean = false
            // Every down is admitted and no parent claims the gesture, so any tap that reaches the
            // controller can become a click.
            override fun admitDown(event: MotionEvent): Boolean = true
            override fun longPressOwnershipChanged(isLongPressOwned: Boolean) = Unit
        },
        object : NativeClickIndication {
            // There is no press indication; the only tap feedback is playPress, run by the click
            // listener.
            override fun press(press: NativePressToken) = Unit
            override fun release(press: NativePressToken) = Unit
            override fun cancel(press: NativePressToken) = Unit
            override fun stateEnter(token: NativeStateToken) = Unit
            override fun stateExit(token: NativeStateToken) = Unit
        },
    )

    override val nativeClickEndpoint: NativeClickPhaseEndpoint = ReverbClickPhaseEndpoint(input)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Sets attached and then binds the cell, routing a completed tap to performClick. The
        // binding lasts until onDetachedFromWindow or close.
        input.attached = true
        input.bind(NativeClickBinding(this, true, { performClick() }))
    }

    override fun onDetachedFromWindow() {
        // The controller is detached before the view leaves the window.
        input.detached()
        super.onDetachedFromWindow()
    }

    init {
        // Without this, a ViewGroup skips onDraw, which paints the fill.
        setWillNotDraw(false)
        isClickable = true
        isFocusable = true
        setAccessibilityDelegate(mergedRowAccessibility)
        // Screen readers skip the icon, so the merged row reports the label alone.
        icon?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        icon?.let(::addView)
        addView(text)
        // A pill outline with radius half the height, which updateClip uses to clip the children
        // to the fill.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, view.height / 2f)
        }
        // Paints the starting colour at once, so the cell looks right before the driver's first
        // frame.
        publishFill(background.value.toArgb())
        setOnClickListener {
            // The press feedback plays before the segment is reported.
            playPress()
            onClick()
        }
    }

    private fun dp(value: Int) = (value * environment.textDensity.density).roundToInt()

    /**
     * Follows chosen, not the animated fill, so the label and icon switch at the next publishFill
     * while the fill is still springing.
     */
    private fun textColor() = if (chosen) selectionInk.selected else selectionInk.idle

    /** Paints the fill in the given colour and the label and icon in the colour of the selection. */
    fun publishFill(color: Int) {
        fill.color = color
        text.setTextColor(textColor())
        item.icon?.let { icon?.bind(it, textColor()) }
        invalidate()
    }

    /** The rounded fill clips the content, following the current size. */
    fun updateClip() {
        clipToOutline = true
        invalidateOutline()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // One cell of the row's one-row collection.
        info.collectionItemInfo = AccessibilityNodeInfo.CollectionItemInfo.obtain(0, 1, index, 1, false, chosen)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The cell takes the spec's size in every mode, so its parent decides both width and
        // height.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val iconSize = if (icon != null) dp(18) else 0
        icon?.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY))
        // Leaves 8dp on each side and, with an icon, 18dp plus a 6dp gap, never going below 0. For
        // example, at density 2 a 200px cell gives 200 − 32 − 48 = 120px.
        val textWidth = (width - dp(8) * 2 - if (icon != null) iconSize + dp(6) else 0).coerceAtLeast(0)
        text.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Icon and label sit side by side, centred as one group.
        val gap = if (icon != null) dp(6) else 0
        val contentWidth = (icon?.measuredWidth ?: 0) + gap + text.measuredWidth
        // For example, an icon of 36px, a gap of 12px and a label of 100px make 148px, so in a
        // 200px cell the group starts at x = 26.
        var x = (width - contentWidth) / 2
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In right-to-left layouts the label comes first, which puts the icon on the right.
        val views = listOfNotNull(icon, text).let { if (rtl) it.reversed() else it }
        views.forEach { view ->
            val y = (height - view.measuredHeight) / 2
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            x += view.measuredWidth + gap
        }
        // Re-clips after every layout so the outline follows the new height.
        updateClip()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        // The pill fill, with the children drawn over it.
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, fill)
    }

    override fun close() {
        // Unbinds input first, then stops the colour spring.
        input.bind(null)
        backgroundDriver.close()
    }
}
