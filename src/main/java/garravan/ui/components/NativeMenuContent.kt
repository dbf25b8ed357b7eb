/*
 * Builds a menu surface whose body is a vertical scroll viewport holding a column of action rows,
 * and rebinds those rows whenever the action list changes. Construction applies the grain
 * intensity from the colors, puts the column into the viewport and makes the viewport the surface
 * body. bindActions then reapplies the colors, trims or grows the row list to the action count,
 * and rebinds each row's callback, text, glyph, enabled state and click binding. close forwards to
 * the column.
 */
package garravan.ui.components

import android.content.Context
import android.text.StaticLayout
import android.view.View
import androidx.core.util.Pools
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.reverb.ReverbIcon
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.TextStyle
import garravan.ui.unit.DensityWithConverter
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource

/** Menu content: the shared menu surface hosting a scrollable column of action rows. */
class NativeMenuContent(
    context: Context, converter: DensityWithConverter,
    textStyle: TextStyle, pool: Pools.SimplePool<StaticLayout.Builder>,
    colors: NativeMenuColors, recipe: NativeAnchoredMenuRecipe,
    scroll: NativeVerticalScrollState, frameClock: MonotonicFrameClock,
    scheduler: CoroutineScope, interestedParent: (View) -> Boolean,
) : NativeMenuSurface(
    context, converter, recipe, colors.raised,
), AutoCloseable {
    val column = NativeMenuColumn(context, textStyle, converter, pool, interestedParent)
    // The menu has no nested parent, so the host takes no scroll or fling before or after it.
    val viewport = NativeVerticalViewport(
        context, scroll, converter, frameClock, scheduler,
        object : NativeVerticalNestedHost {
            override fun preScroll(available: Float, source: NativeVerticalScrollSource): Float = 0f
            override fun postScroll(consumed: Float, available: Float, source: NativeVerticalScrollSource): Float = 0f
            override suspend fun preFling(available: Float): Float = 0f
            override suspend fun postFling(consumed: Float, available: Float): Float = 0f
        },
        colors.muted,
    )

    /**
     * The grain is only reset and the text surfaces invalidated when the intensity differs from
     * the current one, so an unchanged value causes no redraw; bindActions repeats this check.
     */
    init {
        val grainIntensity = colors.grainIntensity
        if (this.grainIntensity != grainIntensity) {
            this.grainIntensity = grainIntensity
            grain.setNoiseIntensity(grainIntensity)
            NativeModalTextSurface.invalidate(this)
            invalidate()
        }
        // The viewport needs the column as its content before it becomes the body, so rows added
        // later always land inside the scrolling area.
        viewport.setContent(column)
        setBody(viewport)
    }

    /**
     * Rebinds the column to [actions]: existing rows are reused in place, missing ones are
     * created and extra ones are closed and removed.
     */
    fun bindActions(actions: List<ResolvedMenuAction>, colors: NativeMenuColors) {
        fillMotion.retarget(colors.surfaceContainerHigh)
        viewport.setGlowColor(colors.muted)
        val grainIntensity = colors.grainIntensity
        if (this.grainIntensity != grainIntensity) {
            this.grainIntensity = grainIntensity
            grain.setNoiseIntensity(grainIntensity)
            NativeModalTextSurface.invalidate(this)
            invalidate()
        }
        val rows = column.rows
        // Rows are trimmed from the end, so row i stays paired with action i for reuse. For
        // example, 5 rows and 3 actions removes rows 4 and then 3, each closed before being
        // detached so its callback and click binding are dropped.
        while (rows.size > actions.size) {
            val removed = rows.removeAt(rows.size - 1)
            removed.close()
            column.removeView(removed)
        }
        // When the index is past the last row, getOrNull yields null and a new row is appended to
        // both the list and the column's children, which keeps the two in the same order.
        actions.forEachIndexed { index, action ->
            val row = rows.getOrNull(index) ?: NativeMenuRowView(
                Objects.requireNonNull(column.context), column.style, column.density,
                column.resolver, colors, column.icons, column.interestedParent,
            ).also { created -> rows.add(created); column.addView(created) }
            row.action = action.onClick
            // With leading set, every row reserves the 24dp glyph slot and uses 12dp insets with
            // no vertical padding in measure and layout.
            row.leading = true
            row.isEnabled = action.enabled
            row.text.setText(action.label)
            row.text.animateTextColor(action.textColor)
            row.check.bind(action.icon as ReverbIcon, action.iconColor)
            row.check.visibility = View.VISIBLE
            row.indication.updateColor(colors.ink)
            // The binding carries the new enabled flag; its click goes through performClick, which
            // still checks closed, enabled and parent admission before running the action.
            row.input.bind(NativeClickBinding(
                ownerKey = row,
                enabled = action.enabled,
                onClick = { row.performClick() },
            ))
            row.requestLayout()
        }
        // Layout is requested at each level because new labels or glyphs can change the rows'
        // intrinsic width and so the menu's size.
        column.requestLayout()
        requestLayout()
        invalidate()
    }

    override fun close() {
        column.close()
    }
}
