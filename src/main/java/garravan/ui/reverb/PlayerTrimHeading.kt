/*
 * Lays out a one-line trim heading with a trim glyph, a title label and a duration label in a row.
 * onMeasure sizes the icon first. It then gives the title the width left after the icon and a 7 dp
 * gap, and gives the duration whatever the title did not use. onLayout relies on those measured
 * sizes: the icon and title run from the start edge, the duration is pinned to the end edge, and
 * every child is centred vertically.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.R
import kotlin.math.roundToInt
import garravan.ui.components.NativeRecordingPlayerLayout
import garravan.ui.components.NativeUiAppearance
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

class PlayerTrimHeading(
    context: Context,
    internal var environment: ReverbEnvironment,
) : ViewGroup(context) {

    private val layoutStyle: NativeRecordingPlayerLayout =
        (environment.theme.appearance as NativeUiAppearance).listDecorations.recordingPlayer
    internal val icon = PlayerGlyph(context, environment, ReverbIcon.Trim)
    val title: ParagraphView = environment.paragraph(
        context,
        context.getString(R.string.trim_recording),
        NativeTypographyRole.LABEL_LARGE,
    )
    val duration: ParagraphView = environment.paragraph(
        context,
        "",
        NativeTypographyRole.BODY_SMALL,
    )

    init {
        // Only this container is left out of accessibility; the icon, title and duration keep
        // their own settings, so a screen reader reaches them directly.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(icon)
        addView(title)
        addView(duration)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val density = (environment.theme.density as DensityWithConverter).density
        var start = 0
        // Places a child at the given start offset, mirrored for RTL and centred vertically.
        fun place(view: View, position: Int) {
            val measuredLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                // Mirrors the start offset: with width 300, a title at offset 48 that is 120 wide
                // gets left 132, and the duration, given width minus its own width, lands at 0.
                width - position - view.measuredWidth
            } else {
                position
            }
            // With height 40 and a 34 px icon, top is 3.
            val measuredTop = ((height - view.measuredHeight) / 2f).roundToInt()
            view.layout(
                measuredLeft,
                measuredTop,
                measuredLeft + view.measuredWidth,
                measuredTop + view.measuredHeight,
            )
        }
        place(icon, start)
        // This is the same 7 dp gap that onMeasure subtracts from the text width, so the title
        // starts where its width budget begins.
        start += icon.measuredWidth + (7f * density).roundToInt()
        place(title, start)
        place(duration, width - duration.measuredWidth)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        // An unspecified height passes through unchanged; any other mode becomes AT_MOST of its
        // size, so children may be shorter than an exact height.
        val availableHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec
        } else {
            MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(0)
                .let { MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST) }
        }
        val density = (environment.theme.density as DensityWithConverter).density
        val iconSize = (17f * density).roundToInt()
        val constrainedIconHeight = if (MeasureSpec.getMode(availableHeight) == MeasureSpec.UNSPECIFIED) {
            iconSize
        } else {
            iconSize.coerceAtMost(MeasureSpec.getSize(availableHeight))
        }
        icon.measure(
            MeasureSpec.makeMeasureSpec(iconSize.coerceAtMost(availableWidth).coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(constrainedIconHeight.coerceAtLeast(0), MeasureSpec.EXACTLY),
        )
        // At density 2 and width 300, the icon is 34 and the gap 14, so the text gets 252; a title
        // measuring 120 leaves the duration at most 132.
        val textWidth = (availableWidth - icon.measuredWidth - (7f * density).roundToInt()).coerceAtLeast(0)
        title.measure(
            MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
            availableHeight,
        )
        duration.measure(
            MeasureSpec.makeMeasureSpec(
                (textWidth - title.measuredWidth).coerceAtLeast(0),
                MeasureSpec.AT_MOST,
            ),
            availableHeight,
        )
        val childHeight = maxOf(icon.measuredHeight, title.measuredHeight, duration.measuredHeight)
        // Width always fills the offered size; height is the tallest child, resolved against the
        // original height spec.
        setMeasuredDimension(availableWidth, resolveSize(childHeight, heightMeasureSpec))
    }
}
