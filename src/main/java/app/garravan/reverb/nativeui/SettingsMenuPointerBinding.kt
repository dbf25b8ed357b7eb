/*
 * Builds the pointer hit-test tree for the settings menu, so touches reach the row click handlers
 * and the vertical scroll binding. The exposed `layout` has one child, `surfaceLayout`, whose
 * child is the viewport layout (carrying the scroll nodes); that layout's child is the column
 * layout, whose children are the row layouts. `root` must be assigned before the root layout's
 * `screenToLocal` is called, since it runs `checkNotNull(root)`. `refreshRows` has to run whenever
 * the column's rows change so that the row layouts and their order stay in step with the views.
 * `close` cancels pointer input on the window, closes the scroll binding and drops all row state.
 */
package app.garravan.reverb.nativeui

import android.view.View
import android.view.ViewConfiguration
import app.garravan.reverb.NativeClickPhaseNode
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.scroll.NativeVerticalPhaseBinding
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import app.garravan.reverb.ReverbClickPhaseEndpoint
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.unit.DensityWithConverter
import java.util.IdentityHashMap
import kotlin.math.roundToInt

internal class SettingsMenuPointerBinding(
    val content: SettingsMenuContent,
    val density: DensityWithConverter,
) : AutoCloseable {
    /**
     * Window at the top of the tree; `refreshRows` copies it into every row's `pointerRoot`, so
     * rows added before it is set keep null until the next refresh.
     */
    var root: SettingsMenuWindow? = null
    val geometry = NativeWindowPointerCoordinates { root }
    private val config = ViewConfiguration.get(content.context)
    /**
     * Touch slop and fling velocity come from the platform configuration; no parent takes the drag.
     */
    private val vertical = NativeVerticalPhaseBinding(
        content.viewport,
        { config.scaledTouchSlop.toFloat() },
        { config.scaledMaximumFlingVelocity.toFloat() },
        { _: Any? -> false },
    )
    /**
     * Keyed by identity, so each row view keeps the same layout and click node across refreshes
     * instead of getting new ones.
     */
    private val rowLayouts = IdentityHashMap<SettingsMenuItemView, Layout>()
    /**
     * Row layouts in reverse of the column's order, handed to the column layout as its children in
     * hit order.
     */
    private var reversedRows = emptyList<Layout>()

    /**
     * The column layout has no pointer nodes of its own and never clips, so whether a touch
     * reaches the rows depends only on the viewport's bounds and each row's shape.
     */
    private val viewportChildren = listOf(
        Layout(
            content.column,
            emptyList(),
            { reversedRows },
            { true },
        ),
    )

    private val surfaceChildren = listOf(
        Layout(
            content.viewport,
            vertical.nodes,
            { viewportChildren },
            // The viewport also accepts touches up to 30dp beyond its left and right edges.
            { offset ->
                val inset = (density.density * 30f).roundToInt()
                offset.x >= -inset && offset.x < content.viewport.width + inset &&
                    offset.y >= 0f && offset.y < content.viewport.height
            },
        ),
    )

    val surfaceLayout = Layout(
        content,
        listOf(
            // Covers the menu content without reacting to pointer events.
            object : NativeViewPhasePointerNode {
                override val view: View get() = content
                override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) = Unit
                override fun cancel() = Unit
            },
        ),
        { surfaceChildren },
        { offset ->
            offset.x >= 0f && offset.x < content.width &&
                offset.y >= 0f && offset.y < content.height
        },
    )

    val layout = object : NativeViewPointerHitLayout {
        // With no root, `placed` is false and the size is 0 by 0.
        override val placed: Boolean get() = root?.isAttachedToWindow == true
        override val size: Size get() = Size((root?.width ?: 0).toFloat(), (root?.height ?: 0).toFloat())
        // A 48 dp square, for example 144 by 144 px at density 3.
        override val minimumTouchTarget: Size get() = (density.density * 48f).let { Size(it, it) }
        override val nodes: List<NativeViewPhasePointerNode> get() = emptyList()
        override val childrenInHitOrder: List<NativeViewPointerHitLayout> = listOf(surfaceLayout)
        override fun withinLayerBounds(point: Offset) = true
        override fun screenToLocal(point: Offset) =
            geometry.coordinates(checkNotNull(root)).local(point)
    }

    fun refreshRows() {
        val rows = content.column.rows
        // Layouts for rows that are no longer in the column are dropped here, so the map only ever
        // holds current rows.
        rowLayouts.keys.retainAll(rows)
        rows.forEach {
            it.pointerRoot = root
            // Only new rows get a layout, built with a click node that consults
            // `vertical::interested` and with a hit shape from `reverbGroupGeometry`, so taps
            // outside that shape miss the row.
            rowLayouts.getOrPut(it) {
                val items = listOf(NativeClickPhaseNode(it, ReverbClickPhaseEndpoint(it.input), vertical::interested))
                Layout(it, items, { emptyList() }, { offset ->
                    reverbGroupGeometry(it.width, it.height, density.density, 12f).contains(offset.x, offset.y)
                })
            }
        }
        // Cannot fail, because every row was given an entry just above.
        reversedRows = rows.asReversed().map { checkNotNull(rowLayouts[it]) }
    }

    override fun close() {
        root?.cancelPointerInput()
        vertical.close()
        rowLayouts.clear()
        reversedRows = emptyList()
    }

    /**
     * Hit-test node for one view, whose children and clip test are evaluated on each read, so they
     * follow the current rows and view sizes.
     */
    inner class Layout(
        val view: View,
        override val nodes: List<NativeViewPhasePointerNode>,
        private val children: () -> List<NativeViewPointerHitLayout>,
        private val clip: (Offset) -> Boolean,
    ) : NativeViewPointerHitLayout {
        /**
         * Views that are detached, not yet laid out, or invisible or gone are skipped during hit
         * testing.
         */
        override val placed: Boolean get() = view.isAttachedToWindow && view.isLaidOut && view.visibility == View.VISIBLE
        override val size: Size get() = Size(view.width.toFloat(), view.height.toFloat())
        override val minimumTouchTarget: Size get() = (density.density * 48f).let { Size(it, it) }
        override fun screenToLocal(point: Offset) =
            geometry.coordinates(view).local(point)
        override fun withinLayerBounds(point: Offset) = clip(point)
        override val childrenInHitOrder: List<NativeViewPointerHitLayout> get() = children()
    }
}
