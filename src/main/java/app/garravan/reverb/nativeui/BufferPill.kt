/*
 * Draws a small pill with a fixed icon followed by a text label, inside 10dp side padding and 5dp
 * top and bottom padding. onMeasure fits a square icon of at most 16dp and then the label into
 * what is left. onLayout places the children in the order they were added, mirrored for
 * right-to-left. The gap between icon and label is at most 5dp and shrinks when the row is too
 * narrow; onLayout works it out again from the final width.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class BufferPill(
    context: Context,
    var environment: ReverbViewEnvironment,
) : ViewGroup(context) {
    val glyph = OnboardingIconView(
        context,
        ReverbIcon.OneShot,
        environment.palette.onPrimaryContainer,
    )
    val label = environment.paragraph(
        context,
        "",
        ReverbTextRole.LABEL_SMALL,
    )

    init {
        // Hides only the pill view itself from accessibility services; this flag does not cover
        // the icon and label.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(glyph)
        addView(label)
        label.setTextLayout()
    }

    private fun dp(value: Int): Int = (value * environment.textDensity.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Clamped at zero so a narrow spec cannot go negative. At density 1, a 30px width leaves
        // 10px inside, so the icon is measured at 10px instead of 16px.
        val innerWidth = max(0, measuredWidth - dp(10) * 2)
        val innerHeight = max(0, measuredHeight - dp(5) * 2)
        glyph.measure(
            MeasureSpec.makeMeasureSpec(min(dp(16), innerWidth), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(min(dp(16), innerHeight), MeasureSpec.EXACTLY),
        )
        // The gap takes whatever the icon leaves, up to 5dp. In the 30px example the icon fills
        // all 10px, so the gap is 0 and the label gets an AT_MOST width of 0.
        val gap = min(dp(5), max(0, innerWidth - glyph.measuredWidth))
        label.measure(
            MeasureSpec.makeMeasureSpec(
                max(0, innerWidth - glyph.measuredWidth - gap),
                MeasureSpec.AT_MOST,
            ),
            MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST),
        )
        // The natural width adds the padding back. resolveSize then caps it to an AT_MOST spec or
        // replaces it with an EXACTLY size.
        val contentWidth = glyph.measuredWidth + gap + label.measuredWidth + dp(10) * 2
        setMeasuredDimension(
            resolveSize(contentWidth, widthMeasureSpec),
            resolveSize(maxOf(glyph.measuredHeight, label.measuredHeight) + dp(5) * 2, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var position = dp(10)
        val innerHeight = max(0, height - dp(5) * 2)
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val childLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                width - position - child.measuredWidth
            } else {
                position
            }
            // Vertically centred within the padded area.
            val childTop = ((innerHeight - child.measuredHeight) * 0.5f).roundToInt() + dp(5)
            child.layout(
                childLeft,
                childTop,
                childLeft + child.measuredWidth,
                childTop + child.measuredHeight,
            )
            // Steps past the child plus a gap of up to 5dp, reduced to the room left before the
            // end padding. The value left after the last child is never used.
            position += child.measuredWidth + min(dp(5), max(0, width - position - dp(10) - child.measuredWidth))
        }
    }
}
