/*
 * Lays out one recording row: a leading view up to 72dp wide on the start side, a title above a
 * subtitle in the middle column, and custom trailing content or the timestamp on the end side.
 * onMeasure sizes the children and stores the text column and body heights, which onLayout then
 * reads to centre each part vertically. Every placement goes through placeLogical so the row
 * mirrors in right-to-left layouts, and the measured callback runs after each layout.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.view.View
import kotlin.math.roundToInt

class RecordingRowBody(context: Context, environment: ReverbViewEnvironment) :
    RecordingRowInputTarget(context) {
    internal var environment = environment
    internal var hasTimestamp = false
    /**
     * Set in onMeasure and read in onLayout: title height plus the title-subtitle gap plus
     * subtitle height.
     */
    private var textColumnHeight = 0
    /**
     * The taller of the text column and the trailing view, plus 12dp padding above and below.
     */
    private var bodyHeight = 0
    internal val leading = RecordingRowLeading(context, environment)
    internal val title: ParagraphView
    internal val subtitle: ParagraphView
    internal val timestamp: ParagraphView
    /**
     * When non-null, takes the end slot in place of the timestamp for measuring, layout and
     * semanticChildren.
     */
    var trailingContent: View? = null
    /**
     * Runs at the end of every onLayout pass.
     */
    var measured: () -> Unit = {}
    internal val paragraphLeaves: List<ParagraphView>

    init {
        val palette = environment.palette
        title =
            environment.paragraph(
                context,
                "",
                ReverbTextRole.TITLE_MEDIUM,
                palette.onSurface
            )
        subtitle =
            environment.paragraph(
                context,
                "",
                ReverbTextRole.BODY_MEDIUM,
                palette.onSurfaceVariant
            )
        timestamp =
            environment.paragraph(
                context,
                "",
                ReverbTextRole.LABEL_LARGE,
                palette.onSurface
            )
        paragraphLeaves = listOf(title, subtitle, timestamp)
        for (leaf in listOf(title, subtitle)) {
            leaf.setTextLayout(1)
        }

        listOf(leading, title, subtitle, timestamp).forEach(::addView)
    }

    /**
     * Rounds to the nearest pixel; for example, 14dp at density 2.5 is 35 pixels.
     */
    private fun dpToPixels(dp: Int): Int = (dp * environment.textDensity.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // An unspecified height becomes Int.MAX_VALUE, and later branches test for it to keep the
        // children unspecified too.
        val available =
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(heightMeasureSpec)
        val leadingWidth = width.coerceAtMost(dpToPixels(72))
        leading.measure(
            MeasureSpec.makeMeasureSpec(leadingWidth, MeasureSpec.EXACTLY),
            if (available == Int.MAX_VALUE) {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            } else {
                MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST)
            }
        )

        val horizontalPadding = dpToPixels(14)
        val verticalPadding = dpToPixels(12)
        // Example: width 1080 at density 3 gives leading 216 and end padding 42, so the column is
        // 822.
        val columnWidth =
            ((width - leadingWidth).coerceAtLeast(0) - horizontalPadding).coerceAtLeast(0)
        val contentHeight =
            (available.toLong() - verticalPadding * 2).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        val paragraphHeightSpec =
            if (available == Int.MAX_VALUE) {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            } else {
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
            }
        // With neither custom content nor a visible timestamp, there is no end slot and no gap.
        val trailing = trailingContent ?: timestamp.takeIf { it.visibility != View.GONE }
        val timestampGap =
            if (trailing == null) 0
            else dpToPixels(if (trailingContent != null) 8 else 12).coerceAtMost(columnWidth)
        // The trailing view is measured first so the text gets only the width left over.
        trailing?.measure(
            MeasureSpec.makeMeasureSpec((columnWidth - timestampGap).coerceAtLeast(0), MeasureSpec.AT_MOST),
            paragraphHeightSpec
        )
        // Continuing the example, with column 822, a 12dp gap of 36 and a trailing width of 150,
        // the text gets 636.
        val textWidth =
            (columnWidth - timestampGap - (trailing?.measuredWidth ?: 0)).coerceAtLeast(0)
        val textWidthSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST)
        title.measure(textWidthSpec, paragraphHeightSpec)
        // The 4dp gap shrinks to whatever height remains after the title, so the column stays
        // within contentHeight.
        val gap =
            dpToPixels(4).coerceAtMost((contentHeight - title.measuredHeight).coerceAtLeast(0))
        subtitle.measure(
            textWidthSpec,
            if (available == Int.MAX_VALUE)
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            else
                MeasureSpec.makeMeasureSpec(
                    (contentHeight - title.measuredHeight - gap).coerceAtLeast(0),
                    MeasureSpec.AT_MOST
                )
        )
        textColumnHeight = title.measuredHeight + gap + subtitle.measuredHeight
        // Example: a text column of 150, trailing 60 and padding 36 give a body of 186.
        bodyHeight = textColumnHeight.coerceAtLeast(trailing?.measuredHeight ?: 0) + verticalPadding * 2
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(maxOf(leading.measuredHeight, bodyHeight), heightMeasureSpec)
        )
        // The merged accessibility view always covers the whole row exactly.
        mergedRowAccessibility.roleView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The leading view sits at the logical start edge, centred vertically in the row.
        leading.placeLogical(0, ((height - leading.measuredHeight) / 2f).roundToInt())
        val leadingWidth = leading.measuredWidth
        // The body block is centred in the row; a height of 240 and a body of 186 put it at 27.
        val top = ((height - bodyHeight) / 2f).roundToInt()
        val verticalPadding = dpToPixels(12)
        val contentTop = verticalPadding + top
        val contentHeight = bodyHeight - verticalPadding * 2
        // The content area equals the taller of the text column and trailing, so the text column
        // is offset only when trailing is taller.
        val titleTop = ((contentHeight - textColumnHeight) / 2f).roundToInt() + contentTop
        title.placeLogical(leadingWidth, titleTop)
        subtitle.placeLogical(
            leadingWidth,
            titleTop + textColumnHeight - subtitle.measuredHeight
        )
        // This must pick the same view onMeasure measured, or its stored size would be stale.
        val trailing = trailingContent ?: timestamp.takeIf { it.visibility != View.GONE }
        if (trailing != null) {
            // The trailing view's end sits 14dp from the row's end, centred in the content area.
            trailing.placeLogical(
                width - dpToPixels(14) - trailing.measuredWidth,
                ((contentHeight - trailing.measuredHeight) / 2f).roundToInt() + contentTop
            )
        }
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
        measured()
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // A new layout is needed because placeLogical mirrors positions by the current direction.
        requestLayout()
    }

    /**
     * The leading view counts only when clickable, and the end slot follows the same choice as in
     * layout.
     */
    override fun semanticChildren(): List<View> = buildList {
        if (leading.isClickable) add(leading)
        add(title)
        add(subtitle)
        val trailing = trailingContent
        if (trailing != null) {
            add(trailing)
        } else if (timestamp.visibility != View.GONE) {
            add(timestamp)
        }
    }

    // Mirrors the logical left edge within this row for right-to-left layouts.
    private fun View.placeLogical(left: Int, top: Int) {
        // Example: in a 1080-wide right-to-left row, a child at logical left 216 with width 600
        // lands at 264.
        val physicalLeft = if (this@RecordingRowBody.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            this@RecordingRowBody.width - left - measuredWidth
        } else {
            left
        }
        layout(physicalLeft, top, physicalLeft + measuredWidth, top + measuredHeight)
    }
}
