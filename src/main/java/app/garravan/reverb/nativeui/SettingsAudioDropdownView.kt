/*
 * Shows a settings row with a dropdown's label, its selected option's label and a drop-down arrow,
 * and asks the caller to open the choice when the row is tapped. bind fills the row from a
 * SettingsDropdownContent and hides it with GONE unless there are at least two options. Taps pass
 * through the click listener and performClick, and both refuse while the row is hidden or closed.
 * Touch, hover, key, focus and attach events all go to one OnboardingNativeInteractions object,
 * which is also told after each layout. The background colour is a spring that ViewSpringDriver
 * writes into the fill paint, and close shuts down the input and the driver and drops the content
 * for good.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import garravan.ui.components.NativeColorScheme
import garravan.ui.components.atMost
import garravan.ui.components.exact

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

import androidx.core.view.ViewCompat

import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.R

import kotlin.math.roundToInt

import garravan.ui.animation.SpringValue
import garravan.ui.animation.VectorConverter
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.view.ViewSpringDriver
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb
import garravan.ui.text.TextStyle
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

/**
 * onBinding runs at the end of every bind with the newly bound content, and open runs from the
 * click listener with the content that is still bound.
 */
internal class SettingsAudioDropdownView(
    context: Context,
    titleTextStyle: TextStyle,
    optionTextStyle: TextStyle,
    density: DensityWithConverter,
    fontResolver: PlatformFontResolver,
    palette: NativeColorScheme,
    interactions: OnboardingNativeInteractionsFactory,
    private val onBinding: (SettingsAudioDropdownView, SettingsDropdownContent<*>) -> Unit,
    private val open: (SettingsAudioDropdownView, SettingsDropdownContent<*>) -> Unit,
) : ViewGroup(context), NativeClickPhaseHost, AutoCloseable {
    private val title = ParagraphView(context, titleTextStyle, density, fontResolver, palette.onSurfaceVariant)
    private val selected = ParagraphView(context, optionTextStyle, density, fontResolver, palette.onSurface)
    private val arrow = OnboardingIconView(context, ReverbIcon.ArrowDropDown, palette.onSurfaceVariant)
    /**
     * Every forwarded touch, hover, key and focus event goes here, and its colour and enabled
     * state are reset by bind and onAttachedToWindow.
     */
    private val input = OnboardingNativeInteractions(this, this, false, false, null, interactions.inputRoot)
    private var content: SettingsDropdownContent<*>? = null
    private var closed = false
    /**
     * Holds whether the last bound content had more than one option; it gates clicks and decides
     * whether a colour change animates or snaps.
     */
    private var present = false
    /**
     * Kept so onAttachedToWindow can rebind the input with the colour from the last bind.
     */
    private var rippleColor = palette.onSurface
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val divider = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
        strokeWidth = 1f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    /**
     * When true, draw adds a one-pixel line on the start edge: the left in LTR and the right in
     * RTL.
     */
    var dividerAtStart = false
    /**
     * These four values are computed in onMeasure and read back in onLayout, so layout depends on
     * a prior measure pass.
     */
    private var textWidth = 0
    private var iconGap = 0
    private var textGap = 0
    private var textHeight = 0
    /**
     * The spring starts at surfaceContainerLow, the same colour init gives the fill paint, so the
     * first frame matches before any bind.
     */
    private val backgroundSpring = Color(palette.surfaceContainerLow).let { initial ->
        SpringValue(initial, Color.VectorConverter(initial.colorSpace), SpringSpec<Color>())
    }
    private val backgroundDriver = ViewSpringDriver(this, backgroundSpring, { fill.setColor((it as Color).toArgb()) }, { context.reverbAnimatorDurationScale() })

    init {
        setWillNotDraw(false)
        isClickable = true
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // Focus stays on the row itself, so key events reach onKeyDown and onKeyUp here rather
        // than a child.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        ViewCompat.setScreenReaderFocusable(this, true)
        // The two text children are not separate screen reader stops; only the row and the arrow,
        // with its open options description, are exposed.
        ViewCompat.setScreenReaderFocusable(title, false)
        ViewCompat.setScreenReaderFocusable(selected, false)
        arrow.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        arrow.contentDescription = context.getString(R.string.open_options)
        selected.setTextLayout(maxLines = 1, softWrap = false)
        fill.setColor(palette.surfaceContainerLow)
        addView(title)
        addView(selected)
        addView(arrow)
        setOnClickListener {
            // Does nothing after close, when the content is null, or while the row is not
            // actionable.
            val dropdown = content?.takeIf { !closed && present } ?: return@setOnClickListener
            open(this, dropdown)
        }
        // From Android Q on, this keeps force dark from recolouring the background that is painted
        // from the palette.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
    }

    fun bind(content: SettingsDropdownContent<*>, selectedRow: Boolean, palette: NativeColorScheme) {
        val primary = palette.onSurface
        val secondary = palette.onSurfaceVariant
        this.content = content
        // A dropdown with zero or one option has nothing to choose, so the row is hidden and input
        // is disabled.
        val actionable = content.options.size > 1
        val target = (if (selectedRow) palette.surfaceContainerHigh else palette.surfaceContainerLow).let(::Color)
        // The colour animates only when the row was shown and stays shown. Otherwise it snaps, and
        // fill is set directly because no animation frame will write it.
        if (present && actionable) backgroundDriver.retarget(target) else {
            backgroundSpring.motion.snap(target)
            fill.setColor(target.toArgb())
        }
        present = actionable
        visibility = if (actionable) View.VISIBLE else View.GONE
        title.setText(content.label)
        title.setTextColor(secondary)
        // The content is cast so that optionLabel accepts the star-projected selected value.
        @Suppress("UNCHECKED_CAST")
        selected.setText((content as SettingsDropdownContent<Any?>).optionLabel(content.selected))
        selected.setTextColor(primary)
        arrow.bind(ReverbIcon.ArrowDropDown, secondary)
        divider.setColor(palette.border)
        rippleColor = primary
        input.bind(primary, actionable)
        onBinding(this, content)
        invalidate()
    }

    override fun close() {
        if (closed) return
        closed = true
        input.cancel()
        backgroundDriver.close()
        // With content cleared, the click listener's guard returns early from now on.
        content = null
    }

    override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = input.pointerEndpoint

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        input.attached()
        // Attaching restores the ripple colour and enabled state from the last bind, unless the
        // row is closed.
        if (!closed) input.bind(rippleColor, present)
    }

    override fun onDetachedFromWindow() {
        input.detached()
        super.onDetachedFromWindow()
    }

    override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        input.cancel()
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.focusChanged(gainFocus)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = input.input.touch(event)

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val claimed = super.onHoverEvent(event)
        // super runs first so platform hover handling still happens; the event counts as handled
        // if either side claims it.
        return input.input.hover(event) || claimed
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = input.input.key(event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = input.input.key(event)

    override fun performClick(): Boolean {
        // This blocks programmatic and accessibility clicks while the row is hidden, closed or
        // detached.
        if (!present || closed || !isAttachedToWindow) return false
        return super.performClick()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // The row reports itself as a plain View and clears its own text and description.
        info.className = "android.view.View"
        info.text = null
        info.contentDescription = null
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Padding is 14dp on each side horizontally and 10dp top and bottom; the sizes are clamped
        // at zero for very small specs.
        val contentWidth = (width - 14.dpToPx() * 2).coerceAtLeast(0)
        // With an unspecified height, content height is unbounded and both text children are
        // measured UNSPECIFIED.
        val vertical = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
        val contentHeight = if (vertical) Int.MAX_VALUE else (MeasureSpec.getSize(heightMeasureSpec) - 10.dpToPx() * 2).coerceAtLeast(0)
        arrow.measure(
            exact(24.dpToPx().coerceAtMost(contentWidth)),
            exact(24.dpToPx().coerceAtMost(contentHeight)),
        )
        // At density 1 and width 360: contentWidth 332, arrow 24, iconGap 10, textWidth 298. The
        // gap only shrinks when the arrow leaves less than 10px.
        iconGap = 10.dpToPx().coerceAtMost((contentWidth - arrow.measuredWidth).coerceAtLeast(0))
        textWidth = (contentWidth - arrow.measuredWidth - iconGap).coerceAtLeast(0)
        title.measure(atMost(textWidth), if (vertical) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) else atMost(contentHeight))
        val remainingHeight = (contentHeight - title.measuredHeight).coerceAtLeast(0)
        // The 2dp gap shrinks to whatever height is left under the title.
        textGap = 2.dpToPx().coerceAtMost(remainingHeight)
        selected.measure(
            atMost(textWidth),
            if (vertical) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) else atMost((remainingHeight - textGap).coerceAtLeast(0)),
        )
        textHeight = title.measuredHeight + textGap + selected.measuredHeight
        // The height is at least 72dp. With title 20, gap 2 and selected 24, the text is 46; that
        // plus 20 padding is 66, so the height becomes 72.
        val height = (72.dpToPx()).coerceAtLeast(textHeight.coerceAtLeast(arrow.measuredHeight) + 10.dpToPx() * 2)
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        val availableHeight = (height - 10.dpToPx() * 2).coerceAtLeast(0)
        // This centres the text block in the padded area. With height 72, available is 52 and
        // textHeight 46, so textTop is 10 + 3 = 13.
        val textTop = 10.dpToPx() + ((availableHeight - textHeight) / 2f).roundToInt()
        placeStart(title, 14.dpToPx(), textTop)
        placeStart(selected, 14.dpToPx(), textTop + title.measuredHeight + textGap)
        placeStart(arrow, 14.dpToPx() + textWidth + iconGap, 10.dpToPx() + ((availableHeight - arrow.measuredHeight) / 2f).roundToInt())
        width
        height
        // The input is told of the new bounds only after all children are placed.
        input.measured()
    }

    override fun draw(canvas: Canvas) {
        // The divider is drawn after super.draw, so it sits above the background and the children.
        super.draw(canvas)
        if (dividerAtStart) {
            // A half-pixel offset centres the 1px stroke on the edge column of pixels.
            val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - .5f else .5f
            canvas.drawLine(x, 0f, x, height.toFloat(), divider)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The animated background is filled before the children draw over it.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fill)
        super.onDraw(canvas)
    }

    fun intrinsicHeight(width: Int): Int {
        // This estimates the height without measuring, assuming the full 24dp arrow, a 10dp icon
        // gap and a 2dp text gap. At density 1 and width 360 it gives 298 for the text width, as
        // onMeasure does.
        val textWidth = (width - 14.dpToPx() * 2 - 10.dpToPx() - 24.dpToPx()).coerceAtLeast(0)
        val textHeight = title.intrinsicTextHeight(textWidth) + 2.dpToPx() + selected.intrinsicTextHeight(textWidth)
        return 72.dpToPx().coerceAtLeast(textHeight.coerceAtLeast(24.dpToPx()) + 10.dpToPx() * 2)
    }

    private fun placeStart(
        child: View,
        start: Int,
        top: Int,
    ) {
        // In RTL the start offset counts from the right edge, so the child is mirrored.
        val left = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - start - child.measuredWidth else start
        child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
    }

    /**
     * Rounds to the nearest pixel. For example, 14dp at density 2.625 is 36.75, which becomes 37.
     */
    private fun Int.dpToPx(): Int = (this * resources.displayMetrics.density).roundToInt()
}
