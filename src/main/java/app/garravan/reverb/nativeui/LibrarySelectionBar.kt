/*
 * Builds the top bar shown while library items are selected: a close action, a single-line title,
 * and a merged group that holds the share and delete actions. The views are created in a companion
 * factory and carried in SelectionBarParts because the superclass constructor needs them before
 * this class's own fields exist. The private constructor then keeps references to those same
 * instances. Actions are read back by position in parts.actions, so share must stay first and
 * delete second.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.R
import garravan.ui.common.DropdownGroupKt.mergedButtonGroup
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeToolbarBackground
import garravan.ui.reverb.ReverbDesign
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbSelectionTopBarLayout
import garravan.ui.reverb.ReverbTextSurface
import garravan.ui.reverb.ReverbTheme
import garravan.ui.text.view.ParagraphView

internal class LibrarySelectionBar private constructor(
    context: Context,
    parts: SelectionBarParts,
) : ReverbSelectionTopBarLayout(context, parts.close, parts.title, parts.group, parts.actions) {
    /**
     * Draws the toolbar background behind this bar, using the superclass toolbarStyle and the
     * background color from the theme palette. The palette is cast to NativeColorScheme, so any
     * other palette type throws here.
     */
    internal val chrome = NativeToolbarBackground(this, toolbarStyle, (parts.theme.palette as NativeColorScheme).background)
    internal val close = parts.close
    internal val share = parts.actions[0]
    internal val delete = parts.actions[1]

    /**
     * This is the public entry point: it builds the parts from the environment and view, then
     * delegates to the private constructor.
     */
    constructor(
        context: Context,
        environment: ReverbEnvironment,
        view: NativeMainScreenView,
    ) : this(context, selectionParts(context, environment, view))

    init {
        // Only the bar container is marked unimportant for accessibility. Unlike
        // NO_HIDE_DESCENDANTS, this leaves its title and action buttons reachable.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        titleView.setTextLayout(
            maxLines = 1,
        )
    }

    private companion object {
        private fun selectionParts(
            context: Context,
            environment: ReverbEnvironment,
            view: NativeMainScreenView,
        ): SelectionBarParts {
            val close = ReverbTopBarIconAction(context, environment, view, ReverbIcon.Close, R.string.clear_selection, true, 0)
            val share = ReverbTopBarIconAction(context, environment, view, ReverbIcon.Share, R.string.share_recording, true, 0)
            val delete = ReverbTopBarIconAction(context, environment, view, ReverbIcon.Delete, R.string.delete_recording, true, 0)
            val actions = listOf(share, delete)
            val theme = environment.theme
            val title = theme.paragraph(context, "", ReverbDesign.appearance.toolbars.selectionTitleRole)
            // Combines share and delete into one button group with 15dp rounded corners, passing
            // ReverbTextSurface::invalidate as its invalidate callback.
            val group = mergedButtonGroup(context, 15f, actions) { surface: Any? -> ReverbTextSurface.invalidate(surface as View) }
            return SelectionBarParts(
                close = close,
                title = title,
                group = group,
                actions = actions,
                theme = theme,
            )
        }
    }
}

// Views built before the superclass constructor runs.
private class SelectionBarParts(
    val close: ReverbTopBarIconAction,
    val title: ParagraphView,
    val group: NativeGroupLayout,
    val actions: List<ReverbTopBarIconAction>,
    val theme: ReverbTheme,
)
