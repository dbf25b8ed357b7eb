/*
 * Hosts a row of selectable chips inside a painted presentation surface, and lets a caller rebind
 * options, selection, palette and density. The constructor builds the chip row with adjusted style
 * values, puts it in an inner host view, hands that host to the presentation and adds the
 * presentation's surface as the only child. Measuring runs in two steps: the outer control
 * measures every chip unconstrained to find a common cell size, then the host uses that size to
 * choose between a single row and wrapped columns. After close, the public setters and bind do
 * nothing, and input and selection callbacks are cut off.
 */
package garravan.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.controls.ControlPalette
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.NativeAndroidInteropRequests
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Segmented selector: a [NativeSegmentedChoice] row hosted inside the painted
 * surface of a [NativeSegmentedPresentation].
 */
internal class NativeSegmentedControl(
    context: Context,
    palette: ControlPalette,
    private val style: NativeSegmentedStyle,
    density: Float,
    private var inputAllowed: (() -> Boolean)?,
    private val presentation: NativeSegmentedPresentation
) : ViewGroup(context), NativeInputGate, AutoCloseable {

    private var density = density
    private val choices: NativeSegmentedChoice

    var onSelectionRequest: ((Any?) -> Unit)? = null
    private var closed = false
    private var boundPalette: ControlPalette? = null
    private var boundOptions: List<*>? = null
    internal var preferredWidthPixels = 0
        private set

    init {
        val host = SegmentHost(context)
        val choice = style.choiceStyle
        choices = NativeSegmentedChoice(
            context,
            palette,
            NativeChoiceStyle(
                radiusDp = choice.radiusDp,
                minHeightDp = choice.minHeightDp,
                textSizeSp = choice.textSizeSp,
                // Horizontal paddings are raised to at least 12dp.
                horizontalPaddingDp = maxOf(choice.horizontalPaddingDp, 12f),
                verticalPaddingDp = choice.verticalPaddingDp,
                outlined = choice.outlined,
                iconSizeDp = choice.iconSizeDp,
                iconGapDp = choice.iconGapDp,
                iconAbove = choice.iconAbove,
                selectedFill = choice.selectedFill,
                indicatorHeightDp = choice.indicatorHeightDp,
                indicatorInsetDp = choice.indicatorInsetDp,
                indicatorWidthDp = choice.indicatorWidthDp,
                indicatorColor = choice.indicatorColor,
                selectedOutlined = choice.selectedOutlined,
                unselectedOutlined = choice.unselectedOutlined,
                selectedOutlineRole = choice.selectedOutlineRole,
                textStyle = choice.textStyle,
                selectedTextStyle = choice.selectedTextStyle,
                visualMinHeightDp = choice.visualMinHeightDp,
                normalTextRole = choice.normalTextRole,
                // ON_ACCENT selected roles only apply when the selection is filled.
                selectedTextRole = if (choice.selectedFill ||
                    choice.selectedTextRole != NativeTextRole.ON_ACCENT
                ) {
                    choice.selectedTextRole
                } else null,
                normalIconRole = choice.normalIconRole,
                selectedIconRole = if (choice.selectedFill ||
                    choice.selectedIconRole != NativeTextRole.ON_ACCENT
                ) {
                    choice.selectedIconRole
                } else null,
                retainContentColorsWhenDisabled =
                    choice.retainContentColorsWhenDisabled,
                startPaddingDp = choice.startPaddingDp?.let { maxOf(it, 12f) },
                endPaddingDp = choice.endPaddingDp?.let { maxOf(it, 12f) },
                trailingIconSizeDp = choice.trailingIconSizeDp,
                animateSelection = choice.animateSelection,
                minimumLabelWidth = choice.minimumLabelWidth,
                contentSurfacePaddingDp = choice.contentSurfacePaddingDp
            )
        )
        // Only the control itself is marked not important for accessibility; its descendants are
        // unaffected.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        host.addView(choices)
        if (choice.selectedFill) {
            // A filled selection needs a fresh row with no chips and no foreground yet; otherwise
            // check throws IllegalStateException.
            check(choices.chips.isEmpty() && choices.uniformSelectionForeground == null)
            // Throws if the row created no selection indicator for a filled style.
            val selectionIndicator = checkNotNull(choices.selectionIndicator)
            choices.uniformSelectionForeground = NativeSelectionForeground(
                choices,
                selectionIndicator,
                { NativeSegmentedChoice.useUniformSelectionForeground(choices) },
                { presentation.paintedSurfaceColor },
                { presentation.paintedTextSurface },
            )
        }
        presentation.setContent(host)
        addView(presentation.surface)

        // Selection requests from chips are forwarded only while the control is open and a
        // listener is set.
        choices.onSelectionRequest = { option ->
            val handler = onSelectionRequest
            if (!closed && handler != null) {
                handler(option)
                true
            } else {
                false
            }
        }
    }

    /**
     * Applies changes in a fixed order: density, then palette, then options or selection. Each
     * step runs only when its input differs from the last bound value, so repeating the same
     * arguments only rebinds the selection string.
     */
    fun bind(options: List<*>, selected: String, palette: ControlPalette, density: Float) {
        if (closed) return
        // Rejects NaN, infinite, zero and negative densities even on a repeated call.
        require(density.isFinite() && density > 0f)
        if (this.density != density) {
            this.density = density
            requestLayout()
        }
        val surfacePreset = palette.surfacePreset
        if (!closed && boundPalette != palette) {
            boundPalette = palette
            presentation.bindSurface(palette)
            if (choices.configuration.changed(choices.context)) choices.requestLayout()
            choices.choicePalette = palette
            // The preset grain is applied here and then replaced at the end of this block when
            // setNoiseIntensity has set an override.
            choices.setIndicatorNoiseIntensity(surfacePreset?.foregroundGrain ?: 0f)
            choices.chips.values.forEach { chip ->
                // Refresh before the palette check so configuration changes
                // still reach chips whose palette is unchanged.
                chip.refreshConfiguration()
                if (chip.currentPalette != palette) {
                    chip.currentPalette = palette
                    chip.paintPalette()
                }
            }
            choices.updateSelectionIndicator()
            // An explicit grain override wins; otherwise follow the palette's finish.
            applyNoiseIntensity(
                noiseIntensityOverride
                    ?: surfacePreset?.foregroundGrain
                    ?: 0f,
            )
        }
        // Lists are compared by content, so an equal new list takes the cheaper bindSelection
        // path. The stored copy from toList keeps later changes to the caller's list from altering
        // the comparison.
        if (boundOptions != options) {
            boundOptions = options.toList()
            @Suppress("UNCHECKED_CAST")
            choices.bind(selected, options as List<NativeChoice>)
        } else {
            choices.bindSelection(selected)
        }
    }

    /** Applies the grain intensity to the selection indicator. */
    fun applyNoiseIntensity(intensity: Float) {
        choices.setIndicatorNoiseIntensity(intensity)
    }

    /**
     * Set only by setNoiseIntensity; each later palette change in bind reapplies it in place of
     * the preset grain.
     */
    private var noiseIntensityOverride: Float? = null

    fun setNoiseIntensity(intensity: Float) {
        // The range check runs before the closed check, so a closed control still throws for
        // values outside 0 to 1.
        require(intensity in 0f..1f)
        if (closed) return
        noiseIntensityOverride = intensity
        applyNoiseIntensity(intensity)
    }

    internal fun setOptionsEnabled(value: Boolean) {
        if (!closed) choices.isEnabled = value
    }

    private var outlineWidthOverride: Float? = null

    fun setOutlineWidth(widthDp: Float) {
        require(widthDp.isFinite() && widthDp >= 0f)
        if (!closed) outlineWidthOverride = widthDp
    }

    /**
     * Input is accepted only when every condition holds. A null inputAllowed, which close always
     * sets, makes this false.
     */
    override val acceptsNativeInput: Boolean
        get() = !closed && isEnabled && isAttachedToWindow && isShown &&
            hasWindowFocus() && inputAllowed?.invoke() == true

    /**
     * Attaching triggers a fresh measure so the chip cell sizes use the current window state.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!closed) requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure every chip unconstrained to find the natural cell size.
        choices.preferredCellWidth = 0
        choices.preferredCellContentHeight = 0
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // Each child is cast to NativeChip, so the row must hold only chips or this throws
        // ClassCastException.
        for (index in 0 until choices.childCount) (choices.getChildAt(index) as NativeChip).apply {
            measure(unspecified, unspecified)
            choices.preferredCellWidth = max(choices.preferredCellWidth, measuredWidth)
            choices.preferredCellContentHeight = max(
                choices.preferredCellContentHeight, measuredContentHeight
            )
        }
        // Natural width: all cells in one row plus the 4dp inset on each side.
        val naturalWidth = choices.preferredCellWidth.toLong() * choices.childCount + 2L * (4f * density).roundToInt()
        // Capping at 0x00ffffff keeps the value in range for toInt and for measure specs.
        preferredWidthPixels = naturalWidth.coerceAtMost(0x00ffffffL).toInt()

        // Invalidate cached measurements from the row up to this control so
        // the surface measure below re-measures the whole path.
        var nested: View? = choices
        // Stops at this control, so only the row and the views between it and this control are
        // marked; ancestors above this control are left alone.
        while (nested != null && nested != this) {
            nested.forceLayout()
            nested = nested.parent as? View
        }

        // The surface gets an exact width, the natural width resolved against the parent's spec,
        // while the height spec passes through unchanged. This control then takes the surface's
        // measured size as its own.
        presentation.surface.measure(
            MeasureSpec.makeMeasureSpec(
                resolveSize(preferredWidthPixels, widthMeasureSpec),
                MeasureSpec.EXACTLY
            ),
            heightMeasureSpec
        )
        setMeasuredDimension(presentation.surface.measuredWidth, presentation.surface.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The presentation surface fills the whole control.
        presentation.surface.layout(0, 0, width, height)
    }

    /**
     * Idempotent. Dropping both callbacks makes acceptsNativeInput false and stops any further
     * selection delivery.
     */
    override fun close() {
        if (closed) return
        closed = true
        inputAllowed = null
        onSelectionRequest = null
        choices.close()
    }

    /** Hosts the choice row inside the presentation with a 4dp inset. */
    private inner class SegmentHost(context: Context) :
        ViewGroup(context), NativeAndroidInteropHost {

        /**
         * Records each disallow-intercept request before the normal propagation to parents.
         */
        override val nativeInteropRequests = NativeAndroidInteropRequests()
        /**
         * Written in onMeasure and read in onLayout, so layout uses the inset chosen by the last
         * measure.
         */
        private var horizontalInset = 0

        override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            nativeInteropRequests.request(disallowIntercept)
            super.requestDisallowInterceptTouchEvent(disallowIntercept)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Only the size of the width spec is used; its mode is ignored when the row width is
            // computed.
            val available = View.MeasureSpec.getSize(widthMeasureSpec)
            // The inset never takes more than half of the available width.
            val actualInset = (4f * density).roundToInt()
                .coerceAtMost((available - 1).coerceAtLeast(0) / 2)
            horizontalInset = actualInset
            val minHeight = (style.choiceStyle.minHeightDp * density).roundToInt()
            val rowWidth = (available - 2 * actualInset).coerceAtLeast(0)
            // Example: rowWidth 184 with 100px cells gives 1 column; coerceAtLeast(1) on the cell
            // width avoids division by zero when no chips measured wider than zero.
            val columns = rowWidth / choices.preferredCellWidth.coerceAtLeast(1)
            // Columns only apply when the cells don't fit in a single row.
            val wrapsRows = choices.preferredCellWidth.toLong() * choices.childCount > rowWidth
            choices.capsuleColumns = columns.coerceAtLeast(1).takeIf { wrapsRows }
            choices.measure(
                MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY),
                if (wrapsRows) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                else MeasureSpec.makeMeasureSpec(maxOf(minHeight, choices.preferredCellContentHeight), MeasureSpec.EXACTLY)
            )
            // The base height is the minimum chip height plus 8dp, which is 4dp above and 4dp
            // below.
            val baseHeight = ((8f + style.choiceStyle.minHeightDp) * density).roundToInt()
            // Example: minHeightDp 32 at density 2 gives minHeight 64 and base 80. A wrapped row
            // measured at 128 adds 64, so the host reports 144.
            val extraHeight = (choices.measuredHeight - minHeight).coerceAtLeast(0)
            setMeasuredDimension(
                resolveSize(available, widthMeasureSpec),
                resolveSize(baseHeight + extraHeight, heightMeasureSpec)
            )
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // Unlike the horizontal inset, the top inset is not clamped to the available space.
            val topInset = (4f * density).roundToInt()
            choices.layout(
                horizontalInset,
                topInset,
                horizontalInset + choices.measuredWidth,
                topInset + choices.measuredHeight,
            )
        }
    }
}
