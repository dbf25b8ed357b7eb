/*
 * Sizes and positions one recording row: a square leading view, a title and subtitle column, and
 * either a caller-supplied trailing view or a timestamp. onMeasure does all the sizing and stores
 * bodyHeight, textColumnHeight and timestampBelow, which onLayout reads back, so layout relies on
 * the preceding measure pass. The timestamp sits beside the text unless it is too wide, in which
 * case it is stacked under the subtitle. The inherited accessibility role view is stretched over
 * the whole row, and the measured callback runs after every layout.
 */
package garravan.ui.reverb.library

import android.content.Context
import android.view.View
import garravan.ui.components.NativeColorScheme
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter
import kotlin.math.roundToInt

class RecordingRowBody(
    context: Context,
    environment: ReverbEnvironment,
) : RecordingRowInputTarget(context) {
    var environment: ReverbEnvironment = environment
    val leading = RecordingRowLeading(context, environment)
    val title = environment.paragraph(context, "", NativeTypographyRole.TITLE_MEDIUM)
    val subtitle = environment.paragraph(
        context,
        "",
        NativeTypographyRole.BODY_MEDIUM,
        (environment.theme.palette as NativeColorScheme).onSurfaceVariant,
    )
    val timestamp = environment.paragraph(context, "", NativeTypographyRole.LABEL_LARGE)
    /**
     * When set, this view takes the timestamp's place in measuring, layout and semanticChildren;
     * the timestamp stays a child but is neither measured nor placed.
     */
    var trailingContent: View? = null
    /**
     * Invoked as the last step of onLayout.
     */
    var measured: () -> Unit = { }
    /**
     * Written by onMeasure and read by onLayout; includes the 12dp top and bottom padding.
     */
    var bodyHeight = 0
    var textColumnHeight = 0
    var timestampBelow = false
    var hasTimestamp = false
    val paragraphLeaves: List<ParagraphView>
    init {
        title.setTextLayout(1)
        subtitle.setTextLayout(1)
        paragraphLeaves = listOf(title, subtitle, timestamp)
        // The base class init has already added the role view, so these children follow it.
        listOf(leading, title, subtitle, timestamp).forEach(::addView)
    }
    /**
     * Converts dp to pixels with rounding, e.g. 12 at density 2.75 gives 33.
     */
    private fun Int.dp(): Int = (this * (environment.theme.density as DensityWithConverter).density).roundToInt()

    override fun semanticChildren(): List<View> = buildList {
        if (leading.isClickable) add(leading)
        add(title); add(subtitle)
        // A custom trailing view is always listed; the timestamp is listed only when it is not
        // GONE.
        if (trailingContent != null) add(trailingContent as View) else if (timestamp.visibility != View.GONE) add(timestamp)
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val bounded = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
        // Int.MAX_VALUE marks an unbounded height and is never passed to a child as a size.
        val height = if (bounded) MeasureSpec.getSize(heightMeasureSpec) else Int.MAX_VALUE
        leading.style
        // Leading is a square of 72dp capped by the row width, e.g. density 2 and width 100 gives
        // 100 rather than 144.
        val leadingSide = minOf(
            (72f * (leading.environment.theme.density as DensityWithConverter).density).roundToInt(),
            width,
        )
        leading.measure(
            MeasureSpec.makeMeasureSpec(leadingSide, MeasureSpec.EXACTLY),
            if (bounded) MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val gap = 14.dp()
        // Width left for text after the leading view and a 14dp gap, never negative.
        val textWidth = ((width - leadingSide).coerceAtLeast(0) - gap).coerceAtLeast(0)
        val padding = 12.dp()
        // Computed in Long and clamped, so a height below the 24dp of padding gives 0 instead of a
        // negative size.
        val contentHeight = if (bounded) (height.toLong() - padding - padding)
            .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt() else Int.MAX_VALUE
        val textHeight = if (bounded)
            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
        else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val measuredTrailing = trailingContent ?: timestamp.takeIf { it.visibility != View.GONE }
        val trailingGap = measuredTrailing?.let {
            (if (trailingContent == null) 12 else 8).dp().coerceAtMost(textWidth)
        } ?: 0
        // The trailing view is measured before the text because its width decides how much width
        // the title and subtitle get.
        measuredTrailing?.measure(
            MeasureSpec.makeMeasureSpec((textWidth - trailingGap).coerceAtLeast(0), MeasureSpec.AT_MOST),
            textHeight,
        )

        // The timestamp moves below the text once it would take more than half the width.
        timestampBelow = trailingContent == null &&
            measuredTrailing != null &&
            (measuredTrailing.measuredWidth + trailingGap.toLong()) * 2L > textWidth.toLong()
        // Text gets the full width when the timestamp is stacked or nothing trails; e.g. at
        // density 1 with textWidth 200 and a 90px timestamp, (90 + 12) * 2 = 204 > 200, so it
        // stacks.
        val textAvailable = if (timestampBelow || measuredTrailing == null) {
            textWidth
        } else {
            (textWidth - trailingGap - measuredTrailing.measuredWidth).coerceAtLeast(0)
        }
        val textSpec = MeasureSpec.makeMeasureSpec(textAvailable, MeasureSpec.AT_MOST)
        title.measure(textSpec, textHeight)
        // The 4dp gap shrinks to whatever height the title leaves, down to 0.
        val textGap = 4.dp().coerceAtMost((contentHeight - title.measuredHeight).coerceAtLeast(0))
        val subtitleHeight = if (bounded) MeasureSpec.makeMeasureSpec(
            (contentHeight - title.measuredHeight - textGap).coerceAtLeast(0), MeasureSpec.AT_MOST,
        ) else textHeight
        subtitle.measure(textSpec, subtitleHeight)
        textColumnHeight = title.measuredHeight + textGap + subtitle.measuredHeight
        // Stacked rows add the timestamp under the column; otherwise the taller of column and
        // trailing view sets the height.
        bodyHeight = if (timestampBelow) {
            val timestampDelta = 4.dp().coerceAtMost(
                (contentHeight - textColumnHeight).coerceAtLeast(0),
            )
            val timestampHeight = if (bounded) MeasureSpec.makeMeasureSpec(
                (contentHeight - textColumnHeight - timestampDelta).coerceAtLeast(0),
                MeasureSpec.AT_MOST,
            ) else textHeight
            timestamp.measure(
                MeasureSpec.makeMeasureSpec(textAvailable, MeasureSpec.AT_MOST),
                timestampHeight,
            )
            textColumnHeight + timestampDelta + timestamp.measuredHeight + padding + padding
        } else maxOf(textColumnHeight, measuredTrailing?.measuredHeight ?: 0) + padding + padding
        // Row height is the larger of the leading view and the body, then resolved against the
        // parent's spec.
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(maxOf(leading.measuredHeight, bodyHeight), heightMeasureSpec),
        )
        // The role view is forced to exactly the row's size.
        mergedRowAccessibility.roleView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
        )
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Places a child at its measured size, mirroring the x offset for right-to-left layouts.
        fun View.place(x: Int, y: Int) {
            val childLeft = if (this@RecordingRowBody.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // Mirrors x, e.g. row width 400, x 0 and child width 100 give left 300.
                this@RecordingRowBody.width - x - measuredWidth
            } else {
                x
            }
            layout(childLeft, y, childLeft + measuredWidth, y + measuredHeight)
        }
        val height = height
        leading.place(0, Math.round((height - leading.measuredHeight) / 2f))
        // The body is centered vertically, which matters when the leading view is taller than it.
        val textX = leading.measuredWidth; val textTop = Math.round((height - bodyHeight) / 2f)
        val contentTop = textTop + 12.dp(); val contentHeight = bodyHeight - 12.dp() - 12.dp()
        // A stacked row starts text at the top of the content area; otherwise the column is
        // centered in it.
        val titleTop = if (timestampBelow) contentTop else contentTop +
            Math.round((contentHeight - textColumnHeight) / 2f)
        title.place(textX, titleTop)
        // The subtitle sits at the bottom of the column, leaving textGap between it and the title.
        subtitle.place(textX, titleTop + textColumnHeight - subtitle.measuredHeight)
        (trailingContent ?: timestamp.takeIf { it.visibility != View.GONE })?.let { view ->
            if (timestampBelow) view.place(textX, contentTop + contentHeight - view.measuredHeight)
            else view.place(
                width - 14.dp() - view.measuredWidth,
                contentTop + Math.round((contentHeight - view.measuredHeight) / 2f),
            )
        }
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
        measured()
    }
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // Layout is redone because place mirrors positions by layout direction.
        requestLayout()
    }
}
