/*
 * Vertical column of this package's about content: the drag handle, the brand header, app name,
 * version line, repository header and an optional error card, each centred horizontally. It
 * follows app.garravan.reverb.nativeui.AboutColumn, built from the SlotHolder3 appearance and the
 * ReverbAboutDetails that ReverbAboutContentView passes.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.common.SlotHolder3
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeFloatingPanelRecipe
import garravan.ui.components.NativeSheetDragHandle
import garravan.ui.graphics.NoiseTileCacheLambda
import garravan.ui.text.NativeTypography
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Children are added in a fixed order that onMeasure and onLayout both walk top to bottom; the
 * caller-supplied handle spans the full width, while the other rows fit inside the inset column.
 */
class AboutColumn(
    context: Context,
    appearance: SlotHolder3,
    details: ReverbAboutDetails,
    val handle: NativeSheetDragHandle,
    onOpen: NoiseTileCacheLambda,
) : ViewGroup(context) {
    /**
     * These casts run at construction, so an appearance whose slots hold other types throws before
     * any child is built.
     */
    private val theme = appearance.mSpanFactory as ReverbTheme
    private val recipe = appearance.mGlyphChecker as NativeFloatingPanelRecipe
    private val typography = appearance.mMetadataRepo as NativeTypography

    /** Kind 0 header: the identity mark. */
    val header = AboutBrandHeader(context, appearance, details)

    val name = aboutParagraph(
        context,
        appearance,
        typography.get(recipe.headlineRole),
        (theme.palette as NativeColorScheme).onSurface,
    )

    val version = aboutParagraph(
        context,
        appearance,
        typography.get(recipe.summaryRole),
        (theme.palette as NativeColorScheme).onSurfaceVariant,
    )

    /** Kind 3 header: the repository row, which opens the link through onOpen. */
    val repository = AboutBrandHeader(context, appearance, details, onOpen)

    /**
     * Starting GONE keeps the card out of measurement and layout, and adds no gap, until it is
     * shown.
     */
    val error = AboutErrorCard(context, appearance).apply {
        visibility = View.GONE
    }

    /**
     * Only the column itself is left out of accessibility; its children are still reported.
     */
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(handle)
        addView(header)
        addView(name)
        addView(version)
        addView(repository)
        addView(error)
        name.text = details.name
        version.text = details.version
    }

    /**
     * Each gap is rounded on its own; at density 2.75, 12.dp is 33 and 2.dp is 6 (5.5 rounded up).
     */
    private val Int.dp get() = (this * theme.density.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // 24dp of padding on each side, clamped at zero.
        val column = max(0, width - 24.dp - 24.dp)
        // At width 1080 and density 2.75, column is 1080 − 66 − 66 = 948.
        val exact = MeasureSpec.makeMeasureSpec(column, MeasureSpec.EXACTLY)
        val atMost = MeasureSpec.makeMeasureSpec(column, MeasureSpec.AT_MOST)
        // heightMeasureSpec is never read, so the column reports the sum of its rows even when the
        // parent offers less.
        val unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        handle.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unlimited)
        header.measure(exact, unlimited)
        // AT_MOST lets a short name or version stay narrower than the column, so centring in
        // onLayout moves it inward.
        name.measure(atMost, unlimited)
        version.measure(atMost, unlimited)
        repository.measure(exact, unlimited)
        // The gaps match the cursor steps in onLayout.
        var height = handle.measuredHeight + 12.dp +
            header.measuredHeight + 14.dp +
            name.measuredHeight + 2.dp +
            version.measuredHeight + 18.dp +
            repository.measuredHeight + 26.dp
        // The 26dp after repository never becomes a gap in onLayout, where error follows after
        // only 12dp, so it stays as bottom space under the last row.
        if (error.visibility != View.GONE) {
            error.measure(exact, unlimited)
            height += 12.dp + error.measuredHeight
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var cursor = 0
        fun place(view: View) {
            // A 948px child in a 1080px column goes to 66; a 947px one gives 66.5, rounded to 67.
            val viewLeft = ((width - view.measuredWidth) / 2f).roundToInt()
            view.layout(viewLeft, cursor, viewLeft + view.measuredWidth, cursor + view.measuredHeight)
            cursor += view.measuredHeight
        }
        place(handle)
        cursor += 12.dp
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
}
