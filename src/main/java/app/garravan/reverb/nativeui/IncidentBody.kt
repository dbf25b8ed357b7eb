/*
 * Lays out an incident row: a date and summary stacked beside a trailing check target, then
 * optional detail rows (divider, cause, runtime, age, description) that stay GONE until a caller
 * shows them. The whole row is exposed to accessibility services as one merged button whose node
 * lists only the visible children. Its click and long click go to the same callbacks as the check
 * target. Touch, hover, focus and activation-key events go to the optional ReverbClickController
 * in input, and nativeClickEndpoint needs endpoint set before it is read. clear resets texts and
 * hides details, and setPalette must run before refreshGlyph for the glyph to get the error tint.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.ViewCompat
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint
import garravan.ui.graphics.Matrix
import garravan.ui.text.TextStyle
import garravan.ui.text.font.FontWeight
import kotlin.math.max
import kotlin.math.roundToInt

class IncidentBody(
    context: Context,
    var appearance: IncidentCardAppearance,
    onCheckClick: () -> Unit,
    onMenuAction: () -> Unit
) : ViewGroup(context),
    NativeClickPhaseHost,
    NativeMergedRowAccessibilityHost {
    /**
     * Each label gets its style, density and font resolver from appearance when it is created, so
     * reassigning appearance later does not restyle these labels.
     */
    val date = label(appearance.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
    val summary = label(appearance.bodyMedium)
    val cause = label(appearance.bodyMedium)
    val runtime = label(appearance.bodySmall)
    val age = label(appearance.bodySmall)
    val description = label(appearance.bodySmall)

    val divider = IncidentDivider(context)
    val checkTarget = IncidentCheckTarget(
        context,
        appearance.density.density,
        onCheckClick,
        onMenuAction
    )
    /**
     * The rows placed below the header, in display order; onMeasure and onLayout walk them in this
     * order and skip GONE entries, and clear hides all of them.
     */
    val details = arrayOf<View>(divider, cause, runtime, age, description)
    /**
     * This order sets the order in which visible children are reported to the merged accessibility
     * node, with checkTarget after the header texts, unlike the layout order.
     */
    val accessibilityChildren = arrayOf<View>(date, summary, checkTarget, cause, runtime, age, description)

    /**
     * When null, touches and activation keys report unhandled, because the null-safe call compared
     * with true yields false.
     */
    var input: ReverbClickController? = null
    var endpoint: ReverbClickPhaseEndpoint? = null
    var clickLabel: String? = null
    /**
     * sourceState is a lambda, so clickLabel and the visible children are read each time the
     * delegate asks, not captured once.
     */
    override val mergedRowAccessibility = ReverbMergedRowAccessibility(
        host = this,
        role = NativeMergedRowRole.BUTTON,
        sourceState = {
            NativeMergedRowAccessibilityState(
                true,
                null,
                clickLabel,
                accessibilityChildren
                    .asSequence()
                    .filter { it.visibility == ViewGroup.VISIBLE }
                    .toList()
            )
        },
        invokeSourceClick = { onCheckClick(); true },
        invokeSourceLongClick = { onMenuAction(); true }
    )

    /**
     * requireNotNull throws IllegalArgumentException if endpoint is still null when this is read.
     */
    override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = requireNotNull(endpoint)

    init {
        // Children are not clipped to this view's bounds or padding.
        clipChildren = false
        clipToPadding = false
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // The row itself takes screen-reader focus, while label() turns it off for each text, so
        // the texts are read through the merged node.
        ViewCompat.setScreenReaderFocusable(this, true)
        accessibilityDelegate = mergedRowAccessibility
        addView(date)
        addView(summary)
        addView(cause)
        addView(runtime)
        addView(age)
        addView(description)
        addView(divider)
        addView(checkTarget)
        // Leaves every text empty and every detail row GONE, so a new row starts as just the
        // header and check target.
        clear()
    }

    /**
     * Accessibility traversal sees the children chosen by the merged-row helper instead of
     * ViewGroup's default list.
     */
    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(children)
    }

    fun clear() {
        clickLabel = null
        date.setText("")
        summary.setText("")
        cause.setText("")
        runtime.setText("")
        age.setText("")
        description.setText("")
        details.forEach { it.visibility = GONE }
        checkTarget.glyph.contentDescription = null
        checkTarget.clickLabel = null
        requestLayout()
    }

    /**
     * When the merged helper reports no node, the row exposes no accessibility node at all.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        return if (mergedRowAccessibility.isNodePresent) {
            super.createAccessibilityNodeInfo()
        } else {
            null
        }
    }

    /** Tint of the check glyph, applied by refreshGlyph. */
    private var glyphTint = 0

    /** Header texts take activeText, detail texts mutedText; error tints the check glyph. */
    fun setPalette(activeText: Int, mutedText: Int, divider: Int, error: Int) {
        date.setTextColor(activeText)
        summary.setTextColor(activeText)
        arrayOf(cause, runtime, age, description).forEach { it.setTextColor(mutedText) }
        this.divider.paint.color = divider
        this.divider.invalidate()
        glyphTint = error
    }

    /** Shows the checked or unchecked glyph in the current tint. */
    fun refreshGlyph() {
        checkTarget.glyph.bind(if (checkTarget.checked) ReverbIcon.Checked else ReverbIcon.Unchecked, glyphTint)
    }

    /**
     * Converts a dp value to pixels by density and rounds it: 16 at density 2.75 gives 44.
     */
    fun toDp(value: Int): Int = (value * appearance.density.density).roundToInt()
    fun label(style: TextStyle): ParagraphView = ParagraphView(
        context,
        style,
        appearance.density,
        appearance.fontResolver,
        appearance.palette.onSurface
    ).apply {
        // Each label stays important for accessibility but cannot take screen-reader focus, so it
        // adds its text to the merged row without becoming a stop of its own.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        input?.attached = true
        // Replays the current focus state so the controller is in step after the view is attached.
        input?.focusChanged(isFocused)
    }

    override fun onDetachedFromWindow() {
        input?.detached()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input?.focusChanged(gainFocus)
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // onLayout reads layoutDirection, so a change of direction must place the check target and
        // the text rows again.
        requestLayout()
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val handled = super.onHoverEvent(event)
        // super runs first so default hover handling still happens; the event counts as handled if
        // either side handled it.
        return (input?.hover(event) == true) || handled
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Activation keys go only to the controller and never reach super, so the default
        // key-click handling is bypassed for them; other keys take the normal path.
        return if (Matrix.isNativeClickActivationKey(keyCode)) {
            input?.key(event) == true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (Matrix.isNativeClickActivationKey(keyCode)) {
            input?.key(event) == true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches never reach super, so View's own click and long-click handling does not run for
        // this row.
        return input?.touch(event) == true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the size of the width spec is used and the row claims all of it, so an UNSPECIFIED
        // spec of size 0 gives a zero-width row.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val horizontalPadding = toDp(16)
        val top = toDp(14)
        val contentWidth = (width - horizontalPadding * 2).coerceAtLeast(0)
        // The target is 46dp tall and 46dp wide, narrowed only when the content is narrower: at
        // density 2 and a width of 400px, contentWidth is 336 and targetWidth is 92.
        val targetWidth = toDp(46).coerceAtMost(contentWidth)
        checkTarget.measure(
            MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(toDp(46), MeasureSpec.EXACTLY)
        )
        val gap = toDp(10)
        // The header texts get what remains beside the target after a 10dp gap; with the numbers
        // above that is 336 - 92 - 20 = 224px.
        val textWidth = (contentWidth - targetWidth - gap).coerceAtLeast(0)
        val unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        fun atMost(value: Int) = MeasureSpec.makeMeasureSpec(value, MeasureSpec.AT_MOST)
        date.measure(atMost(textWidth), unbounded)
        summary.measure(atMost(textWidth), unbounded)
        // The header is as tall as the taller of the target and the two stacked labels; onLayout
        // uses the same formula, so the measured and placed heights agree.
        var bottom = max(
            checkTarget.measuredHeight,
            date.measuredHeight + summary.measuredHeight
        )
        details.forEach { child ->
            if (child.visibility != GONE) {
                // The divider is forced to the full content width, while the text details may be
                // narrower.
                val childMode = if (child === divider) MeasureSpec.EXACTLY else MeasureSpec.AT_MOST
                child.measure(MeasureSpec.makeMeasureSpec(contentWidth, childMode), unbounded)
                // Each visible detail adds a 7dp gap above it.
                bottom += toDp(7) + child.measuredHeight
            }
        }
        // Top padding is counted twice to leave the same space below the last row: at density 2, a
        // 92px header and one 40px detail give 56 + 92 + 14 + 40 = 202.
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(top * 2 + bottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val horizontalPadding = toDp(16)
        val topPadding = toDp(14)
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The target sits on the trailing edge, which is the right in left-to-right layouts and
        // the left in right-to-left ones.
        val targetLeft = if (rtl) horizontalPadding else width - horizontalPadding - checkTarget.measuredWidth
        checkTarget.layout(
            targetLeft,
            topPadding,
            targetLeft + checkTarget.measuredWidth,
            topPadding + checkTarget.measuredHeight
        )
        // Text rows start at the leading edge, mirrored in right-to-left layouts.
        fun place(child: View, leftOffset: Int, topOffset: Int) {
            val childLeft = if (rtl) {
                width - leftOffset - child.measuredWidth
            } else {
                leftOffset
            }
            child.layout(
                childLeft,
                topOffset,
                childLeft + child.measuredWidth,
                topOffset + child.measuredHeight
            )
        }
        place(date, horizontalPadding, topPadding)
        place(summary, horizontalPadding, topPadding + date.measuredHeight)
        // This must match the header height from onMeasure, or the details would not line up with
        // the measured height.
        var currentTop = topPadding + max(
            checkTarget.measuredHeight,
            date.measuredHeight + summary.measuredHeight
        )
        details.forEach { child ->
            if (child.visibility != GONE) {
                currentTop += toDp(7)
                place(child, horizontalPadding, currentTop)
                currentTop += child.measuredHeight
            }
        }
    }
}
