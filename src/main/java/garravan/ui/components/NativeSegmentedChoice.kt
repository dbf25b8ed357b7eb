/*
 * Hosts one chip per choice and shows them as a single-selection segmented control, with an
 * optional fill that animates behind the selected chip. bind reconciles the chips with a submitted
 * snapshot by id, reusing, creating, removing and reordering them; bindSelection, selectFromUser
 * and requestSelection change only the selection. onMeasure writes six ints per child into
 * placement, and onLayout, onInitializeAccessibilityNodeInfo and the key listener all read it, so
 * they depend on a completed measure pass. updateSelectionIndicator moves the fill toward the
 * selected chip's bounds after binding, selection, enabling and layout, and dispatchDraw paints it
 * beneath the chips. close shuts the input gate and turns later bind and selection calls into
 * no-ops.
 */
package garravan.ui.components

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.R

import org.xmlpull.v1.XmlPullParser

import garravan.ui.controls.ControlPalette
import garravan.ui.graphics.Matrix

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * choicePalette and choiceStyle are handed to every chip created in bind; onMeasure also compares
 * the palette with each chip's to repaint chips after a configuration change.
 */
class NativeSegmentedChoice(
    context: Context,
    var choicePalette: ControlPalette,
    val choiceStyle: NativeChoiceStyle,
) : ViewGroup(context), NativeInputGate, AutoCloseable {
    /**
     * Called only by selectFromUser, after bindSelection has already stored the accepted id; bind
     * and bindSelection never call it.
     */
    var onSelectionChange: ((String) -> Unit)? = null
    /**
     * When set, requestSelection returns the handler's result without selecting anything itself,
     * so the handler must call bind or bindSelection to change the selection.
     */
    var onSelectionRequest: ((String) -> Boolean)? = null
        set(value) {
            // Every chip's activation hook is rewired at once: a chip gets a hook when a handler
            // exists or its choice is a button, otherwise null.
            field = value
            for (choice in options) {
                chips[choice.id]?.onActivationRequest =
                    if (value != null || isButton(choice.id)) {
                        { requestSelection(choice.id) }
                    } else {
                        null
                    }
            }
        }
    /**
     * Keyed by option id; the order that drives layout is the child order of this view group,
     * which bind brings into line with options.
     */
    internal val chips = linkedMapOf<String, NativeChip>()
    /**
     * Copy of the last bound snapshot; after bind its order matches the child order.
     */
    internal var options: List<NativeChoice> = emptyList()
    /**
     * bind and bindSelection store only null or the id of a non-button option in options.
     */
    var selectedId: String? = null
        private set

    /** Six ints per child: left, top, width, height, row, column. */
    internal var placement = IntArray(0)
    val arrangement = ChoiceArrangement.EqualWidth
    val maxColumns = Int.MAX_VALUE
    val gapDp: Float
        get() = 0f
    val verticalGapDp = 0f
    internal var rowCount = 0
    /**
     * When non-null, onMeasure uses a grid with at most this many columns, narrowed to what fits;
     * null keeps the single-row path and the touch slop in dispatchTouchEvent.
     */
    internal var capsuleColumns: Int? = null
    internal var preferredCellWidth = 0
    internal var preferredCellContentHeight = 0
    val tabSemantics: Boolean
        get() = false
    /**
     * tabSemantics is false and this is RADIO, so choiceSemantics yields RADIO, isButton is false
     * for every id and every chip is made exclusive.
     */
    val semantics = NativeChoiceSemantics.RADIO
    /**
     * When true, the key listener also requests selection of each non-button chip it moves focus
     * to.
     */
    var activateOnFocusNavigation = false
    val singleRow = true
    val movingSelectionBackground = true
    private var closed = false
    /**
     * onMeasure refreshes every chip's configuration and palette when changed(context) returns
     * true.
     */
    internal val configuration = ComponentMetrics(context)

    /**
     * Becomes false once closed; touch, key and selection paths check it through
     * acceptsNativeInput(...).
     */
    override val acceptsNativeInput: Boolean
        get() = !closed

    /** Key code whose press moved focus; its key-up is consumed as well. */
    internal var handledNavigationKey: Int? = null

    internal var uniformSelectionForeground: NativeSelectionForeground? = null

    /**
     * Exists only when the style asks for a selected fill, and then each new chip is told the
     * parent draws that fill; the grain intensity is 0 when the palette has no surface preset.
     */
    internal val selectionIndicator: NativeSelectionIndicator? =
        if (choiceStyle.selectedFill) {
            NativeSelectionIndicator(this, choicePalette.selection).also { indicator ->
                val grainIntensity = choicePalette.surfacePreset?.foregroundGrain ?: 0f
                indicator.grain = Matrix.bindGrainLayer(this, indicator.grain, grainIntensity)
            }
        } else {
            null
        }

    init {
        // Non-finite gaps would break the rounding in onMeasure, so construction fails instead.
        require(gapDp.isFinite() && verticalGapDp.isFinite())
        // The group itself takes no focus, so focus and key events land on the chips and their key
        // listeners.
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Kotlin initializers run after the View constructor, so ready reads false if setEnabled is
     * reached before this line; setEnabled then returns before touching options and chips, which
     * are not initialized yet.
     */
    private val ready = true

    val fixedColumns: Int?
        get() = null

    val fillRowHeight: Boolean
        get() = false

    /**
     * True for EqualWidth, so wrapped rows keep uniform cell widths instead of each chip's own
     * width.
     */
    val fillWrappedCells: Boolean
        get() = arrangement == ChoiceArrangement.EqualWidth

    /**
     * True only when the id names a bound option and the semantics are BUTTON; null or unknown ids
     * give false.
     */
    fun isButton(id: String?): Boolean = options.any { it.id == id && choiceSemantics() == NativeChoiceSemantics.BUTTON }

    private fun choiceSemantics(): NativeChoiceSemantics =
        if (tabSemantics) NativeChoiceSemantics.TAB else semantics

    private val density: Float
        get() = resources.displayMetrics.density

    /**
     * Replaces the set of choices and the selection through a single submitted snapshot. Existing
     * chips with the same stable identifier survive the call; a retained identifier changes the
     * displayed label before the cached view subtree is reordered and laid out.
     */
    fun bind(selectedId: String?, options: List<NativeChoice>) {
        // A closed control ignores snapshots, so no chip is created or reattached after close.
        if (closed) {
            return
        }
        // Both checks throw IllegalArgumentException before any chip is removed or changed,
        // leaving the previous state intact.
        require(options.all { option -> option.id.isNotEmpty() })
        require(options.map { option -> option.id }.toSet().size == options.size)
        val optionIdentifiers = options.map { option -> option.id }.toHashSet()
        // Obsolete chips are taken out of the map first, then closed and detached, so the loop
        // below sees only chips for the new ids.
        val obsolete =
            chips.keys
                .filterNot(optionIdentifiers::contains)
                .mapNotNull { id -> chips.remove(id) }
        for (chip in obsolete) {
            chip.close()
            removeView(chip)
        }
        // toList copies the list, so later changes to the caller's list do not alter options.
        this.options = options.toList()
        // An unknown id or a button id is stored as null rather than kept.
        this.selectedId = selectedId?.takeIf { id ->
            options.any { option -> option.id == id && this.choiceSemantics() != NativeChoiceSemantics.BUTTON }
        }
        for (option in options) {
            val id = option.id
            val label = option.label
            // A chip whose id survives is reused; otherwise a new one is built from the XML
            // attribute resource.
            val chip =
                chips[id]
                    // Chip attributes come from an XML resource whose parser is moved to the root tag.
                    ?: context.resources.getXml(R.xml.garravan_native_chip_attributes).use { parser ->
                        var next: Int
                        // Skips the document start and any text until the first element; the check
                        // throws if the resource holds no element.
                        do {
                            next = parser.next()
                        } while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT)
                        check(next == XmlPullParser.START_TAG)
                        NativeChip(context, choicePalette, choiceStyle, parser)
                    }.also { created ->
                        created.parentDrawsSelectedFill = selectionIndicator != null
                        created.id = generateViewId()
                        created.onCheckedChange = { checked -> if (checked) selectFromUser(option.id) }
                        created.setOnKeyListener(NativeSegmentedChoiceKeyListener(this, option))
                        // addView appends at the end; the reordering step below fixes the
                        // position.
                        addView(created, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        chips[id] = created
                    }
            // When the role changed, or a button chip is still checked, bindChecked is rerun with
            // the chip's current values so it applies them under the new role.
            val previousRole = chip.role
            chip.role = choiceSemantics().also { semantics -> chip.exclusive = semantics != NativeChoiceSemantics.BUTTON }.let {
                choiceRole(
                    it
                )
            }
            if (previousRole != chip.role || (chip.role == ChoiceRole.Button && chip.isChecked)) {
                chip.bindChecked(
                    chip.isChecked,
                    chip.isEnabled
                )
            }
            val sourceIcon = option.icon
            // newDrawable and mutate give each chip its own drawable state instead of sharing it
            // with the option's icon; a drawable without constant state is used as it is.
            val icon: Drawable? =
                sourceIcon?.constantState?.newDrawable(resources)?.mutate() ?: sourceIcon
            // A fresh copy is made on every bind, so this skips applyIcon only when both are null
            // or the same stateless drawable is passed again.
            if (chip.normalIcon !== icon) {
                chip.normalIcon = icon
                chip.applyIcon()
            }
            chip.onActivationRequest =
                if (onSelectionRequest != null || isButton(id)) {
                    { requestSelection(id) }
                } else {
                    null
                }
            val selected = id == this.selectedId
            // A chip is enabled only while both the group and its option are enabled.
            val enabled = isEnabled && option.enabled
            // Compares content, so identical text is not assigned again.
            if (!TextUtils.equals(chip.text, label)) {
                chip.text = label
            }
            chip.bindChecked(selected, enabled)
            val foreground = uniformSelectionForeground
            if (foreground != null) {
                // Only plain labels qualify; a label carrying spans keeps its own styling.
                chip.uniformSelectionEligible = label !is Spanned
                chip.uniformSelectionForeground = foreground.takeIf {
                    chip.hasUniformSelectionContent() && it.isAvailable
                }
            }
            chip.contentDescription = option.contentDescription
        }
        // bringChildToFront moves a child to the end, so calling it in option order leaves
        // children in option order; for children B, A and options A, B, A moves first giving B, A,
        // then B giving A, B.
        val currentOrderMatches = options.indices.all { index -> getChildAt(index) === chips[options[index].id] }
        if (!currentOrderMatches) {
            for (option in options) {
                bringChildToFront(checkNotNull(chips[option.id]))
            }
        }
        // The indicator is retargeted now; if the chip is not laid out yet, onLayout retargets it
        // again.
        updateSelectionIndicator()
        requestLayout()
    }

    /** Updates only the selection and the checked state of the affected chips. */
    internal fun bindSelection(selectedId: String?) {
        if (closed) {
            return
        }
        // Normalized the same way as in bind, so a refused id clears the selection.
        val normalizedSelectedId =
            selectedId?.takeIf { id -> options.any { option -> option.id == id && choiceSemantics() != NativeChoiceSemantics.BUTTON } }
        val previousSelectedId = this.selectedId
        // No change means no chip rebinding and no indicator update.
        if (previousSelectedId == normalizedSelectedId) {
            return
        }
        this.selectedId = normalizedSelectedId
        for (option in options) {
            val id = option.id
            // Only the previously and newly selected chips change state, so the others are left
            // alone.
            if (id != previousSelectedId && id != normalizedSelectedId) {
                continue
            }
            val chip = chips[id] ?: continue
            chip.bindChecked(id == this.selectedId, isEnabled && option.enabled)
        }
        updateSelectionIndicator()
    }

    /** Stops input and releases the chips and the selection drawing; later calls do nothing. */
    override fun close() {
        if (closed) {
            return
        }
        // Setting the flag first closes the input gate and makes later bind and bindSelection
        // calls return at once.
        closed = true
        // Runs the setEnabled override, which disables every chip and updates the indicator while
        // it is still open.
        isEnabled = false
        // The setter clears the activation hook of every non-button chip.
        onSelectionRequest = null
        onSelectionChange = null
        uniformSelectionForeground?.close()
        selectionIndicator?.close()
        for (chip in chips.values) {
            chip.close()
        }
        // Drops queued input events of this view, such as pending clicks.
        cancelPendingInputEvents()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Done before drawing anything that may use the foreground.
        uniformSelectionForeground?.prepare()
        // Painted before super.dispatchDraw, so the fill sits beneath the chips.
        selectionIndicator?.let { state ->
            val radius = choiceStyle.radiusDp * density
            val paint = state.paint
            val displayed = state.displayed
            if (state.initialized && !state.closed) {
                paint.color = state.colors.color(0)
                // The corner radius is capped at half the shorter side; 12dp at density 2 is 24
                // px, and a 100 by 30 px rect caps it at 15 px.
                val cornerRadius = minOf(radius, minOf(displayed.width(), displayed.height()) / 2f)
                canvas.drawRoundRect(displayed, cornerRadius, cornerRadius, paint)
                // The grain uses the same bounds, radius and alpha as the fill so it stays inside
                // it.
                state.grain?.draw(
                    canvas,
                    displayed.left,
                    displayed.top,
                    displayed.right,
                    displayed.bottom,
                    cornerRadius,
                    paint.alpha,
                )
            }
        }
        super.dispatchDraw(canvas)
    }

    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        // A cancel always reaches the chips, even when input is gated, so a touch in progress can
        // reset.
        if (event.actionMasked == android.view.MotionEvent.ACTION_CANCEL) {
            return super.dispatchTouchEvent(event)
        }
        // While gated, children get a cancel copy so a pressed chip releases, and the event is
        // reported as unhandled.
        if (!acceptsNativeInput(this)) {
            val cancelled = android.view.MotionEvent.obtain(event).apply { action = android.view.MotionEvent.ACTION_CANCEL }
            try {
                super.dispatchTouchEvent(cancelled)
            } finally {
                cancelled.recycle()
            }
            return false
        }
        // Extends the touch area vertically so the target is at least 48dp tall; at density 2 and
        // a height of 60 px, the slop is (96 − 60) / 2 = 18 px above and below, and 0 once the
        // height reaches 48dp.
        val slop = maxOf(0f, (48f * density - height) / 2f)
        // An up outside the width or the slop band becomes a cancel, so the pressed chip does not
        // click.
        if (
            singleRow &&
            capsuleColumns == null &&
            event.actionMasked == android.view.MotionEvent.ACTION_UP &&
            (event.x < 0f || event.x >= width || event.y < -slop || event.y >= height + slop)
        ) {
            val cancelled = android.view.MotionEvent.obtain(event).apply { action = android.view.MotionEvent.ACTION_CANCEL }
            try {
                return super.dispatchTouchEvent(cancelled)
            } finally {
                cancelled.recycle()
            }
        }
        // A down in the slop band above or below the view is moved onto the nearest edge row so it
        // hits a chip.
        if (
            singleRow &&
            capsuleColumns == null &&
            event.actionMasked == android.view.MotionEvent.ACTION_DOWN &&
            height > 0 &&
            event.x >= 0f &&
            event.x < width &&
            event.y >= -slop &&
            event.y < height + slop &&
            (event.y < 0f || event.y >= height)
        ) {
            // y = −10 becomes 0, and y = height + 5 becomes height − 1.
            val edgeY = event.y.coerceIn(0f, height - 1f)
            val edgeEvent =
                android.view.MotionEvent.obtain(event).apply {
                    offsetLocation(0f, edgeY - event.y)
                }
            try {
                return super.dispatchTouchEvent(edgeEvent)
            } finally {
                edgeEvent.recycle()
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Centers each child of a row vertically; with a row height of 40 and a child of 31, the top
     * offset is 4, since integer division rounds down.
     */
    fun finishRow(start: Int, end: Int, rowTop: Int, rowHeight: Int) {
        for (index in start until end) {
            val child = getChildAt(index)
            val topOffset = (rowHeight - child.measuredHeight) / 2
            placement[index * 6 + 1] = rowTop + topOffset
        }
    }

    /**
     * Chips are refreshed here for the new configuration, and requestLayout measures them again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (configuration.changed(context)) {
            for (child in chips.values) {
                child.refreshConfiguration()
                if (child.currentPalette != choicePalette) {
                    child.currentPalette = choicePalette
                    child.paintPalette()
                }
            }
        }
        requestLayout()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        val className =
            when (choiceSemantics()) {
                NativeChoiceSemantics.RADIO -> "android.widget.RadioGroup"
                NativeChoiceSemantics.TAB -> "android.widget.TabWidget"
                else -> "android.view.ViewGroup"
            }
        info.className = className
        // Columns are the highest stored column plus one; a slot beyond placement, as before the
        // first measure, counts as column 0.
        var columns = 0
        for (index in 0 until childCount) {
            val slot = index * 6 + 5
            val column = if (slot in placement.indices) placement[slot] else 0
            columns = maxOf(columns, column + 1)
        }
        // Single selection is reported when any option exists and is not a button; with no
        // options, the mode is NONE.
        val selectable = options.any { choiceSemantics() != NativeChoiceSemantics.BUTTON }
        info.collectionInfo =
            AccessibilityNodeInfo.CollectionInfo.obtain(
                rowCount,
                columns,
                false,
                if (selectable) {
                    AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE
                } else {
                    AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_NONE
                },
            )
    }

    /**
     * Reads the placement written by the last onMeasure, which sized it for the current child
     * count.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var childIndex = 0
        while (childIndex < childCount) {
            val placementIndex = childIndex * 6
            val measuredWidth = placement[placementIndex + 2]
            val x =
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    // RTL mirrors the stored left; with a width of 300, no padding, left 0 and a
                    // cell of 100, the chip starts at x = 200.
                    width - paddingRight - placement[placementIndex] - measuredWidth
                } else {
                    paddingLeft + placement[placementIndex]
                }
            val y = paddingTop + placement[placementIndex + 1]
            getChildAt(childIndex)
                .layout(
                    x,
                    y,
                    x + measuredWidth,
                    y + placement[placementIndex + 3],
                )
            childIndex++
        }
        // The indicator's target depends on the chip bounds just set, so it is recomputed here.
        updateSelectionIndicator()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Refreshes chips after a configuration change, and repaints only chips whose palette
        // differs from the current one.
        if (configuration.changed(context)) {
            for (child in chips.values) {
                val newPalette = choicePalette
                child.refreshConfiguration()
                if (child.currentPalette != newPalette) {
                    child.currentPalette = newPalette
                    child.paintPalette()
                }
            }
        }
        val childCount = childCount
        val requiredPlacementSize = childCount * 6
        // The array only grows, so extra slots from a larger earlier child count remain but are
        // not read.
        if (placement.size < requiredPlacementSize) {
            placement = IntArray(requiredPlacementSize)
        }
        var gap = (gapDp * density).roundToInt()
        val rowGap = (verticalGapDp * density).roundToInt()
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // UNSPECIFIED leaves the width unbounded until the clamp further down.
        var availableWidth =
            if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else maxOf(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding)
        val childWidthSpec =
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            } else {
                // First pass: each child measures its natural width, capped at the available
                // width.
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST)
            }
        var maxChildWidth = 0
        var stateBits = 0
        var cellSum = 0L
        // Starts at 48dp and grows to the largest width any chip needs to show its content.
        var minimumFittingCell = (48f * density).roundToInt()
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            maxChildWidth = maxOf(maxChildWidth, child.measuredWidth)
            if (child is NativeChip) {
                val specification = child.choiceStyle
                val icon = child.activeIcon()
                val iconWidth = icon?.bounds?.width() ?: 0
                val requiredWidth =
                    if (specification.minimumLabelWidth == NativeChoiceLabelWidth.WholeLabel) {
                        val transformation = child.transformationMethod
                        val label =
                            if (transformation == null) {
                                child.text
                            } else {
                                val committedLayout = child.layout
                                if (committedLayout == null) {
                                    transformation.getTransformation(child.text, child)
                                } else {
                                    // When the committed layout shows an ellipsis, the width comes
                                    // from the transformed full text rather than the layout's
                                    // text.
                                    val hasEllipsis =
                                        (0 until committedLayout.lineCount).any { line -> committedLayout.getEllipsisCount(line) > 0 }
                                    if (hasEllipsis) {
                                        transformation.getTransformation(child.text, child)
                                    } else {
                                        committedLayout.text
                                    }
                                }
                            }
                        val desiredLabelWidth = if (!label.isNullOrEmpty()) Layout.getDesiredWidth(label, child.paint) else 0f
                        val minimumWidth = child.dp(48f)
                        val padding = child.paddingLeft + child.paddingRight
                        val trailingWidth = child.trailingIcon?.bounds?.width() ?: 0
                        val drawablePadding = child.compoundDrawablePadding
                        val labelWidth = ceil(desiredLabelWidth).toInt().coerceAtLeast(0).toLong()
                        val iconSpan = iconWidth.toLong()
                        // With an icon of 24 and a label of 60 beside it and drawable padding 8,
                        // content is 92; chip padding of 32 makes 124, never below 48dp.
                        val content =
                            if (specification.iconAbove) {
                                maxOf(iconSpan, labelWidth)
                            } else {
                                iconSpan + labelWidth + (if (iconSpan > 0L && labelWidth > 0L) drawablePadding else 0)
                            }
                        val contentWithTrailingIcon =
                            padding + content + trailingWidth + (if (trailingWidth > 0 && content > 0L) drawablePadding else 0)
                        val widest = maxOf(minimumWidth.toLong(), contentWithTrailingIcon)
                        // Long arithmetic avoids overflow, and the result is clamped back into Int
                        // range.
                        minOf(widest, Int.MAX_VALUE.toLong()).toInt()
                    } else {
                        val text = child.text
                        // One M glyph, at least 1 px, stands in for the label when text is
                        // present; empty text needs 0.
                        val glyphWidth = if (!text.isNullOrEmpty()) maxOf(1, child.paint.measureText("M").roundToInt()) else 0
                        val labelWidth =
                            if (specification.iconAbove) {
                                maxOf(iconWidth, glyphWidth)
                            } else {
                                iconWidth + glyphWidth + (if (iconWidth > 0 && glyphWidth > 0) child.compoundDrawablePadding else 0)
                            }
                        val measuredTrailingWidth = child.trailingIcon?.bounds?.width() ?: 0
                        maxOf(
                            child.dp(48f),
                            child.paddingLeft + child.paddingRight + labelWidth + measuredTrailingWidth +
                                if (measuredTrailingWidth > 0 && labelWidth > 0) child.compoundDrawablePadding else 0,
                        )
                    }
                minimumFittingCell = maxOf(minimumFittingCell, requiredWidth)
            }
            cellSum += child.measuredWidth.toLong()
            stateBits = combineMeasuredStates(stateBits, child.measuredState)
        }
        // Without a width bound, cells are widened so whole labels fit.
        if (widthMode == MeasureSpec.UNSPECIFIED && choiceStyle.minimumLabelWidth == NativeChoiceLabelWidth.WholeLabel) {
            maxChildWidth = maxOf(maxChildWidth, minimumFittingCell)
        }
        val gapWidth = gap.toLong()
        val linearContentWidth = cellSum + gapWidth * maxOf(0, childCount - 1)
        // singleRow is true, so only a set capsuleColumns leaves the single-row path.
        val singleRowLayout = singleRow && capsuleColumns == null
        val capsuleWidth =
            capsuleColumns?.let { maximumColumns ->
                if (widthMode != MeasureSpec.UNSPECIFIED) {
                    // Columns that fit: (available + gap) / (cell + gap); 400 px, gap 8 and cell
                    // 96 give 408 / 104 = 3, at least 1 and at most capsuleColumns.
                    val fittingColumns = ((availableWidth + gapWidth) / maxOf(1L, minimumFittingCell + gapWidth)).toInt()
                    minOf(
                        maximumColumns,
                        maxOf(1, fittingColumns),
                    )
                } else {
                    maximumColumns
                }
            }
        // This is a column count, not a width.
        val measuredRowWidth = if (singleRowLayout || capsuleWidth == null) childCount else capsuleWidth
        var measuredContentWidth = measuredRowWidth * maxChildWidth.toLong() + gapWidth * maxOf(0, measuredRowWidth - 1)
        val retainsUniformCells = fillWrappedCells || capsuleWidth != null
        val fitsSingleRow =
            if (singleRowLayout) {
                true
            } else if (capsuleWidth != null) {
                childCount <= capsuleWidth
            } else if (arrangement != ChoiceArrangement.EqualWidth || childCount > maxColumns) {
                false
            } else {
                val minimumContentWidth = gapWidth * maxOf(0, childCount - 1) + childCount.toLong() * minimumFittingCell
                minimumContentWidth <= availableWidth
            }
        if (!fitsSingleRow) {
            val wrapTargetColumns = capsuleWidth ?: minOf(childCount, maxColumns)
            measuredContentWidth =
                if (retainsUniformCells) {
                    wrapTargetColumns * maxChildWidth.toLong() + gapWidth * maxOf(0, wrapTargetColumns - 1)
                } else {
                    linearContentWidth
                }
        }
        // AT_MOST with uniform cells keeps the full available width, so cells stretch; UNSPECIFIED
        // shrinks the unbounded width to the content width.
        val clampToAvailableWidth =
            widthMode != MeasureSpec.EXACTLY &&
                (!retainsUniformCells || widthMode == MeasureSpec.UNSPECIFIED)
        if (clampToAvailableWidth) {
            availableWidth = minOf(measuredContentWidth, availableWidth.toLong()).toInt()
        }
        val measuredHeight: Int
        val wrappedContentWidth: Int
        rowCount = 0
        if (childCount > 0 && fitsSingleRow) {
            if (singleRowLayout && measuredRowWidth > 1) {
                // Caps the gap so the gaps alone never exceed the available width.
                gap = minOf(gap, availableWidth / (measuredRowWidth - 1))
            }
            // Leftover pixels go one each to the first cells; 302 px over 3 cells with no gap
            // gives 101, 101 and 100.
            val clampedContentWidth = maxOf(0, availableWidth - gap * (measuredRowWidth - 1))
            val baseCellWidth = clampedContentWidth / measuredRowWidth
            val leftoverPixels = clampedContentWidth % measuredRowWidth
            var left = 0
            var measuredRowHeight = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                val extraPixel = if (index < leftoverPixels) 1 else 0
                val cellContentWidth = baseCellWidth + extraPixel
                val heightMode = MeasureSpec.getMode(heightMeasureSpec)
                val childHeightSpec =
                    if (singleRowLayout && heightMode != MeasureSpec.UNSPECIFIED) {
                        val cellHeight = maxOf(0, MeasureSpec.getSize(heightMeasureSpec) - verticalPadding)
                        MeasureSpec.makeMeasureSpec(cellHeight, heightMode)
                    } else {
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    }
                child.measure(
                    MeasureSpec.makeMeasureSpec(cellContentWidth, MeasureSpec.EXACTLY),
                    childHeightSpec,
                )
                val placementIndex = index * 6
                placement[placementIndex] = left
                placement[placementIndex + 2] = child.measuredWidth
                placement[placementIndex + 3] = child.measuredHeight
                placement[placementIndex + 4] = 0
                placement[placementIndex + 5] = index
                measuredRowHeight = maxOf(measuredRowHeight, child.measuredHeight)
                left += cellContentWidth + gap
            }
            finishRow(0, childCount, 0, measuredRowHeight)
            rowCount = 1
            measuredHeight = measuredRowHeight
            wrappedContentWidth = 0
        } else if (childCount > 0) {
            // Wrapped rows are sized from the minimum fitting cell for EqualWidth and from the
            // widest child otherwise.
            val cellWidth = if (arrangement != ChoiceArrangement.EqualWidth) maxChildWidth else minimumFittingCell
            val columns =
                capsuleWidth
                    ?: if (retainsUniformCells) {
                        minOf(childCount, maxColumns, maxOf(1, ((availableWidth + gapWidth) / maxOf(1L, cellWidth + gapWidth)).toInt()))
                    } else {
                        maxColumns
                    }
            if (retainsUniformCells) {
                // Remeasures every child at an exact uniform width, giving the leftover pixels to
                // the lowest columns.
                val usableWidth = maxOf(0, availableWidth - gap * (columns - 1))
                for (index in 0 until childCount) {
                    val column = index % columns
                    val uniformWidth = usableWidth / columns + if (column < usableWidth % columns) 1 else 0
                    getChildAt(index).measure(
                        MeasureSpec.makeMeasureSpec(uniformWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    )
                }
            }
            var rowStart = 0
            var column = 0
            var top = 0
            var rowHeight = 0
            var widestRow = 0
            var currentWidth = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                // A new row starts when the columns are full or, without a capsule, when the child
                // would overflow; the first child of a row never wraps, so an oversized chip still
                // gets a row.
                val advance =
                    if (column > 0) {
                        column == columns ||
                            (
                                capsuleWidth == null &&
                                    currentWidth + gapWidth + child.measuredWidth > availableWidth
                                )
                    } else {
                        false
                    }
                if (advance) {
                    widestRow = maxOf(widestRow, currentWidth)
                    finishRow(rowStart, index, top, rowHeight)
                    rowCount++
                    top += rowHeight + rowGap
                    rowStart = index
                    column = 0
                    rowHeight = 0
                    currentWidth = 0
                }
                val left = currentWidth + if (column == 0) 0 else gap
                val placementIndex = index * 6
                placement[placementIndex] = left
                placement[placementIndex + 2] = child.measuredWidth
                placement[placementIndex + 3] = child.measuredHeight
                // rowCount serves as the current row index until the final increment makes it a
                // count.
                placement[placementIndex + 4] = rowCount
                placement[placementIndex + 5] = column
                currentWidth = left + child.measuredWidth
                rowHeight = maxOf(rowHeight, child.measuredHeight)
                column++
            }
            finishRow(rowStart, childCount, top, rowHeight)
            wrappedContentWidth = maxOf(widestRow, currentWidth)
            rowCount++
            measuredHeight = top + rowHeight
        } else {
            measuredHeight = 0
            wrappedContentWidth = 0
        }
        // Only non-uniform wrapping without an EXACTLY spec reports the widest row; otherwise, the
        // possibly clamped available width is reported.
        val resultingWidth =
            if (!fitsSingleRow && !retainsUniformCells && widthMode != MeasureSpec.EXACTLY) {
                wrappedContentWidth
            } else {
                availableWidth
            }
        // Child measure states are merged, and the height state is shifted into its bit range as
        // resolveSizeAndState expects.
        setMeasuredDimension(
            resolveSizeAndState(resultingWidth + horizontalPadding, widthMeasureSpec, stateBits),
            resolveSizeAndState(measuredHeight + verticalPadding, heightMeasureSpec, stateBits shl View.MEASURED_HEIGHT_STATE_SHIFT),
        )
    }

    /** Asks for a user selection; [onSelectionRequest], when set, decides the outcome. */
    fun requestSelection(id: String): Boolean {
        // A disabled or closed control refuses the request and reports false.
        if (!isEnabled || !acceptsNativeInput(this)) {
            return false
        }
        // Unknown and disabled options are refused.
        val option = options.firstOrNull { it.id == id && it.enabled } ?: return false
        // The handler's answer is returned; nothing is selected here.
        onSelectionRequest?.let { handler -> return handler(option.id) }
        // Buttons only report activation through the handler, so without one the request fails.
        if (isButton(option.id)) {
            return false
        }
        selectFromUser(option.id)
        return true
    }

    /** Selects [id] for the user, or restores its chip's checked state when the choice is refused. */
    fun selectFromUser(id: String) {
        val currentOptions = options
        val acceptedOption =
            currentOptions.firstOrNull { option ->
                option.id == id && isEnabled && option.enabled && acceptsNativeInput(this) && !isButton(id)
            }
        // A refused choice puts the chip back to its actual selected state, undoing a check made
        // by the user.
        if (acceptedOption == null) {
            val submittedOption = currentOptions.firstOrNull { option -> option.id == id }
            if (submittedOption != null) {
                chips[id]?.bindChecked(
                    id == selectedId && !isButton(id),
                    isEnabled && submittedOption.enabled,
                )
            }
            return
        }
        // Reselecting the current choice fires no callback.
        if (selectedId == id) {
            return
        }
        // The selection is stored before the callback, so onSelectionChange sees the new
        // selectedId.
        bindSelection(id)
        onSelectionChange?.invoke(id)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (!ready) {
            return
        }
        for (option in options) {
            val chip = chips[option.id] ?: continue
            // Each chip follows both the group and its own option flag.
            chip.isEnabled = enabled && option.enabled
        }
        updateSelectionIndicator()
    }

    fun updateSelectionIndicator() {
        val state = selectionIndicator ?: return
        val view = state.host
        val chip = selectedId?.let { id -> chips[id] }
        // Without a selected chip, the fill is hidden and its animation stopped.
        if (chip == null) {
            state.initialized = false
            state.running = false
            state.schedule()
            view.invalidate()
            return
        }
        val targetColor = intArrayOf(choicePalette.selection)
        state.colors.retarget(*targetColor)
        // The color is retargeted now, but the bounds wait until the chip is laid out; onLayout
        // calls back in.
        if (!chip.isLaidOut) {
            return
        }
        // The target is the chip's bounds shrunk by its fill insets.
        val inset = chip.selectedFillInset
        val horizontalInset = chip.selectedFillHorizontalInset
        val targetLeft = (chip.left + horizontalInset).toFloat()
        val targetTop = (chip.top + inset).toFloat()
        val targetRight = (chip.right - horizontalInset).toFloat()
        val targetBottom = (chip.bottom - inset).toFloat()
        val target = state.target
        if (state.closed) {
            return
        }
        val changed =
            !state.initialized ||
                target.left != targetLeft ||
                target.top != targetTop ||
                target.right != targetRight ||
                target.bottom != targetBottom
        // An unchanged target on a visible view needs no new frame.
        if (!changed && view.isAttachedToWindow && view.isShown) {
            return
        }
        if (changed) {
            state.scaleReadDenied = false
        }
        // The animation state is sampled at the current time, in the frame callbacks' monotonic
        // time base, before a new animation starts from the displayed rect.
        val sampledScale = state.frameScale()
        val now = android.os.SystemClock.uptimeMillis() * 1_000_000L
        state.sample(sampledScale, now)
        if (changed) {
            state.start.set(state.displayed)
            target.set(targetLeft, targetTop, targetRight, targetBottom)
            state.elapsed = 0.0
            state.lastFrame = now
            state.running = true
            // The first placement, a hidden or detached view, or a scale of 0 or less jumps
            // straight to the target instead of animating.
            if (!state.initialized || !view.isAttachedToWindow || !view.isShown || sampledScale <= 0f) {
                state.snap()
            }
            state.initialized = true
        }
        // A hidden or detached view always shows the final position.
        if (!view.isAttachedToWindow || !view.isShown) {
            state.snap()
        }
        view.invalidate()
        state.schedule()
    }

    /** Rebinds the selection indicator's grain layer at the given intensity. */
    internal fun setIndicatorNoiseIntensity(value: Float) {
        selectionIndicator?.let { state ->
            state.grain = Matrix.bindGrainLayer(state.host, state.grain, value)
        }
    }

    companion object {
        /**
         * Returns the fill's corner radius in pixels, as computed in dispatchDraw; 8dp at density
         * 2.75 gives 22.
         */
        internal fun useUniformSelectionForeground(choice: NativeSegmentedChoice): Float =
            choice.choiceStyle.radiusDp * choice.resources.displayMetrics.density
    }
}
