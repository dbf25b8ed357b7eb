/*
 * Top bar of the incidents page: a navigation action (back, or clear selection), the title, and a
 * merged group with the multi-select and destructive actions, over a grained toolbar backdrop.
 * ReverbIncidentsContentView.bindHeader fills texts, glyphs, colours and enabled states from the
 * selection mode; this class only builds and places the views. Padding carries the window insets.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.garravan.reverb.NativeMainScreenView
import garravan.ui.components.NativeBackdropBinding
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeToolbarStyle

internal class IncidentsHeader(
    context: Context,
    theme: ReverbTheme,
    val texts: ReverbIncidentTexts,
    files: NativeMainScreenView,
    val back: () -> Unit,
    selectAll: () -> Unit,
    val deleteSelected: () -> Unit,
    val clearAll: () -> Unit,
) : ViewGroup(context) {
    val style: NativeToolbarStyle = ReverbDesign.appearance.toolbars
    val select = selectAll
    var selectionMode = false
    /** NaN until bindHeader first builds the glyphs. */
    var glyphDensity = Float.NaN
    val navigation = ReverbToolbarActionView(context, theme.density.density, theme.palette, back, texts.back, true, false)
    val selection = ReverbToolbarActionView(context, theme.density.density, theme.palette, select, texts.multiSelect, false, true)
    val destructive = ReverbToolbarActionView(context, theme.density.density, theme.palette, clearAll, texts.clearAll, false, true)
    val title = theme.paragraph(context, texts.title, style.leadingTitleRole)
    val actions = NativeGroupLayout(context, 15f, LinearLayout.HORIZONTAL, View::invalidate).apply {
        content.addView(selection)
        content.addView(destructive)
    }
    val bar = ReverbSelectionTopBarLayout(context, navigation, title, actions, listOf(selection, destructive))
    val chrome = NativeBackdropBinding(this, style.grainSeed, theme.palette.background, theme.palette.backgroundGrain, ::invalidate)

    init {
        // Only the buttons and title are announced; the bar itself is a container.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(bar)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        bar.measure(
            MeasureSpec.makeMeasureSpec(maxOf(0, width - paddingLeft - paddingRight), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        setMeasuredDimension(width, resolveSize(bar.measuredHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        bar.layout(paddingLeft, paddingTop, paddingLeft + bar.measuredWidth, paddingTop + bar.measuredHeight)
    }
}
