/*
 * Shows one incident row as a ViewGroup: a time label and a process label stacked at the start
 * edge, and a trailing check target at the end edge, which is on the left in RTL. The row presents
 * itself to accessibility as one merged button node. That node's state is rebuilt from the
 * selection fields that bindSelection writes. Touch, hover, activation keys, focus and
 * attach/detach are passed to an optional ViewClickController. The endpoint must be assigned
 * before the click phase asks for it. setObservationEnd replaces the time text with a live elapsed
 * duration while the end is ongoing.
 */
package garravan.ui.reverb

import android.graphics.Rect
import android.text.TextUtils
import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.ViewCompat
import app.garravan.reverb.IncidentPresentation
import app.garravan.reverb.R
import garravan.ui.common.DropdownGroupKt.formatDurationInput
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseEndpoint
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.text.TextStyle
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.LayoutDirection
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class IncidentBody(
    context: Context,
    internal var appearance: IncidentCardAppearance,
    private val texts: ReverbIncidentTexts,
    onCheckClick: () -> Boolean,
    onMenuAction: () -> Boolean,
) : ViewGroup(context), NativeClickPhaseHost, NativeMergedRowAccessibilityHost {
    internal val time = label(appearance.bodyMedium)
    internal val process = label(appearance.bodySmall)
    internal val checkTarget = IncidentCheckTarget(
        context, appearance.density.density, texts, onCheckClick, onMenuAction,
    )
    /**
     * The merged node's children come from this array in this order, with hidden views filtered
     * out each time the state is built.
     */
    val accessibilityChildren: Array<View> = arrayOf(time, process, checkTarget)
    /**
     * A null value means the row is not in selection mode, and true or false is the selection
     * state within that mode. The field is only written by bindSelection.
     */
    private var selected: Boolean? = null
    private var canMutate = false
    var clickLabel: String? = null
    var endpoint: ViewClickPhaseEndpoint? = null
    var input: ViewClickController? = null
    /**
     * The state lambda is read again on every query, so it reflects the latest bindSelection call.
     * The node is enabled outside selection mode, and within it only when canMutate is true. It is
     * checkable only outside selection mode.
     */
    override val mergedRowAccessibility = MergedRowAccessibility(
        host = this,
        role = NativeMergedRowRole.BUTTON,
        sourceState = { NativeMergedRowAccessibilityState(
            orderedChildren = accessibilityChildren.filter { it.visibility == VISIBLE },
            enabled = selected == null || canMutate,
            checked = if (selected == null) checkTarget.checked else null,
            clickLabel = clickLabel,
            selected = selected,
            stateDescription = ViewCompat.getStateDescription(this),
        ) },
        invokeSourceClick = { performClick() },
        invokeSourceLongClick = { performLongClick() },
    )

    /**
     * The row itself takes focus and screen reader focus, which keeps the children from being read
     * separately. The labels are cleared so that nothing is announced until bindSelection runs.
     */
    init {
        clipChildren = false
        clipToPadding = false
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        accessibilityDelegate = mergedRowAccessibility
        addView(time)
        addView(process)
        addView(checkTarget)
        clickLabel = null
        ViewCompat.setStateDescription(this, null)
        checkTarget.glyph.contentDescription = null
        checkTarget.clickLabel = null
    }

    override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(outChildren)
    }

    /**
     * For example, selected = null, canMutate = false and checked = true give a clickLabel of
     * openOptions and a state description of the checked string. The glyph gets no description and
     * is hidden from accessibility, and the check target's label becomes openOptions.
     */
    fun bindSelection(
        canMutate: Boolean,
        selected: Boolean?,
        checked: Boolean,
    ) {
        this.selected = selected
        this.canMutate = canMutate
        val trailingClickLabel = when (selected) {
            true -> texts.deselect
            false -> texts.select
            null -> if (canMutate) null else texts.openOptions
        }
        clickLabel = trailingClickLabel
        // A state description is set only outside selection mode. In selection mode the merged
        // node reports the selection through its selected flag instead.
        ViewCompat.setStateDescription(
            this,
            if (selected != null) {
                null
            } else {
                context.getString(if (checked) R.string.reverb_incident_checked else R.string.reverb_incident_unchecked)
            },
        )
        val selecting = selected != null
        // While selecting, the check target draws the selection state, and outside selection mode
        // it draws the checked state.
        val isChecked = selected ?: checked
        val checkTexts = checkTarget.texts
        checkTarget.checked = isChecked
        checkTarget.selecting = selecting
        checkTarget.canMutate = canMutate
        val glyph = checkTarget.glyph
        // The cases are tested in order. A glyph that cannot mutate gets no description, whatever
        // its state.
        glyph.contentDescription = when {
            !canMutate -> null
            selecting && isChecked -> checkTexts.deselect
            selecting -> checkTexts.select
            isChecked -> checkTexts.markUnchecked
            else -> checkTexts.markChecked
        }
        glyph.importantForAccessibility =
            if (canMutate) IMPORTANT_FOR_ACCESSIBILITY_YES else IMPORTANT_FOR_ACCESSIBILITY_NO
        // The glyph is never a screen reader stop of its own, even when it is important for
        // accessibility.
        ViewCompat.setScreenReaderFocusable(glyph, false)
        checkTarget.clickLabel = if (canMutate) null else checkTexts.openOptions
        // The checked, selecting and canMutate values feed the drawing, so the check target is
        // redrawn after they change.
        checkTarget.invalidate()
    }

    /**
     * The row returns no node while the merged accessibility reports it absent, which takes the
     * row out of the tree.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (!mergedRowAccessibility.isNodePresent()) null else super.createAccessibilityNodeInfo()

    /**
     * checkNotNull throws IllegalStateException if endpoint has not been assigned.
     */
    override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = checkNotNull(endpoint)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The controller is told it is attached first, then given the current focus, because focus
        // may have changed while the row was detached.
        input?.attached = true
        input?.focusChanged(isFocused)
    }

    override fun onDetachedFromWindow() {
        // The controller is notified before the view tears down its window state.
        input?.detached()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        input?.focusChanged(focused)
    }

    /**
     * Touches are handled only when a controller exists and accepts the event.
     */
    override fun onTouchEvent(event: MotionEvent) = input?.touch(event) == true

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val handled = super.onHoverEvent(event)
        // super runs first, so default hover handling such as accessibility hover still happens
        // even when the controller consumes the event.
        return input?.hover(event) == true || handled
    }

    /**
     * Only activation keys reach the controller, and without a controller they are not handled.
     * All other keys fall back to default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) =
        if (Matrix.isNativeClickActivationKey(keyCode)) {
            input?.key(event) == true
        } else {
            super.onKeyDown(keyCode, event)
        }

    override fun onKeyUp(keyCode: Int, event: KeyEvent) =
        if (Matrix.isNativeClickActivationKey(keyCode)) {
            input?.key(event) == true
        } else {
            super.onKeyUp(keyCode, event)
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // The text width leaves a 12dp start inset and 48dp for the check target. At density 2
        // with a parent width of 1080, that is 1080 − 24 − 96 = 960.
        val textWidth = (parentWidth - dpToPixels(12) - dpToPixels(48)).coerceAtLeast(0)
        val exact = View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST)
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        time.measure(exact, unspecified)
        process.measure(exact, unspecified)
        // The row is at least 46dp tall, or the two lines plus 8dp if that is taller.
        val contentHeight = max(
            dpToPixels(46),
            time.measuredHeight + process.measuredHeight + dpToPixels(8),
        )
        val height = View.resolveSize(contentHeight, heightMeasureSpec)
        // The check target spans the full row height and is 48dp wide, capped at the parent width.
        checkTarget.measure(
            View.MeasureSpec.makeMeasureSpec(min(dpToPixels(48), parentWidth), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(parentWidth, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // The check target sits at the left edge in RTL and at the right edge otherwise.
        val checkLeft = if (rtl) 0 else width - checkTarget.measuredWidth
        checkTarget.layout(checkLeft, 0, checkLeft + checkTarget.measuredWidth, height)
        val x = dpToPixels(12)
        // Vertically centres the two text lines as one block.
        val textTop = (height - time.measuredHeight - process.measuredHeight) / 2
        placeChild(this, time, rtl, x, textTop)
        placeChild(this, process, rtl, x, textTop + time.measuredHeight)
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // Positions depend on direction, so a direction change needs a new layout pass.
        requestLayout()
    }

    private fun label(style: TextStyle) = ParagraphView(
        context,
        style = labelStyle(style),
        density = appearance.density,
        fontResolver = appearance.fontResolver,
        color = appearance.palette.onSurface,
    ).apply {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, false)
    }

    internal fun labelStyle(style: TextStyle) =
        style.copy(
            layoutDirection = if (TextUtils.getLayoutDirectionFromLocale(resources.configuration.locales[0]) == LAYOUT_DIRECTION_RTL) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            },
        )

    fun setObservationEnd(detail: IncidentPresentation, now: Long) {
        // The live text is used only when liveEnd exists and its duration is still ongoing.
        // Otherwise the static timeLabel is shown.
        val active = detail.liveEnd?.takeIf { it.duration.isOngoing }
        time.setText(
            active?.let {
                formatReverbIncidentTime(
                    it.resources,
                    it.start,
                    String.format(
                        it.locale,
                        it.pattern,
                        formatDurationInput((now - it.duration.revision).coerceAtLeast(0) / 1_000),
                    ),
                )
            } ?: detail.timeLabel,
        )
    }

    private fun placeChild(group: IncidentBody, child: View, rtl: Boolean, x: Int, y: Int) {
        // In RTL the x argument is ignored, and the child is right-aligned with the same 12dp
        // inset.
        val left = if (rtl) group.width - group.dpToPixels(12) - child.measuredWidth else x
        child.layout(left, y, left + child.measuredWidth, y + child.measuredHeight)
    }

    /**
     * Results are rounded to the nearest pixel. At density 2.625, 12dp gives 31.5, which rounds to
     * 32.
     */
    private fun dpToPixels(value: Int) = (value * appearance.density.density).roundToInt()
}
