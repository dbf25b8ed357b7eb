/*
 * Lays out the About screen's content as one horizontally centred vertical stack: brand header,
 * app name, version line, repository card and an error card that starts hidden. onMeasure measures
 * each child against a column inset 24dp on each side and sums their heights plus fixed gaps into
 * contentHeight. onLayout walks the same children in the same order with the same gaps, so
 * positions stay inside the measured height. The error card is measured, counted and placed only
 * while its visibility is not GONE, so showing it needs a new measure and layout pass.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.R
import kotlin.math.max
import kotlin.math.roundToInt

internal class AboutColumn(
    context: Context,
    var appearance: AboutContentAppearance,
    versionName: String,
    headerAction: () -> Unit,
    repositoryAction: () -> Unit,
) : ViewGroup(context) {

    val header = AboutBrandHeader(context, appearance, headerAction)

    val name = ParagraphView(
        context,
        appearance.headlineSmall,
        appearance.density,
        appearance.fontResolver,
        appearance.palette.onSurface,
    )

    val version = ParagraphView(
        context,
        appearance.bodyMedium,
        appearance.density,
        appearance.fontResolver,
        appearance.palette.onSurfaceVariant,
    )

    val repository = AboutRepositoryCard(context, appearance, repositoryAction)

    val error = AboutErrorCard(context, appearance).apply {
        visibility = View.GONE
    }

    /**
     * Total height from the last onMeasure, reported as this view's own measured height.
     */
    var contentHeight = 0

    init {
        // Only this container is marked unimportant for accessibility; this setting does not hide
        // its children.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(header)
        addView(name)
        addView(version)
        addView(repository)
        addView(error)
        updateLabels(versionName)
    }

    fun dp(value: Float): Int = (value * appearance.density.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Column width is the given width minus 24dp per side, clamped at zero; at density 2,
        // 400px wide leaves 400 - 48 - 48 = 304px.
        val column = max(0, width - dp(24f) - dp(24f))
        val exact = MeasureSpec.makeMeasureSpec(column, MeasureSpec.EXACTLY)
        // Header, repository and error fill the column exactly, while the two text lines may be
        // narrower and are centred by onLayout.
        val atMost = MeasureSpec.makeMeasureSpec(column, MeasureSpec.AT_MOST)
        val unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        header.measure(exact, unlimited)
        name.measure(atMost, unlimited)
        version.measure(atMost, unlimited)
        repository.measure(exact, unlimited)
        // These gaps (12, 14, 2, 18 and 26dp bottom padding) must match the cursor steps in
        // onLayout, or the last view can land past the reported height.
        contentHeight = 12.dp +
            header.measuredHeight + 14.dp +
            name.measuredHeight + 2.dp +
            version.measuredHeight + 18.dp +
            repository.measuredHeight + 26.dp
        if (error.visibility != View.GONE) {
            error.measure(exact, unlimited)
            contentHeight += 12.dp + error.measuredHeight
        }
        setMeasuredDimension(width, contentHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var cursor = 12.dp
        fun place(view: View) {
            // Centres each child; with width 400 and a 304px child, left is 48.
            val viewLeft = ((width - view.measuredWidth) / 2f).roundToInt()
            view.layout(viewLeft, cursor, viewLeft + view.measuredWidth, cursor + view.measuredHeight)
            cursor += view.measuredHeight
        }
        place(header)
        cursor += 14.dp
        place(name)
        cursor += 2.dp
        place(version)
        cursor += 18.dp
        place(repository)
        if (error.visibility != View.GONE) {
            cursor += 12.dp
            place(error)
        }
    }

    /**
     * Turns a whole dp count into pixels through dp(), rounded to the nearest pixel.
     */
    private val Int.dp get() = dp(toFloat())

    fun updateLabels(versionName: String) {
        name.text = context.resources.getString(R.string.app_name)
        version.text = context.resources.getString(R.string.about_version, versionName)
    }
}
