/*
 * Lays a fixed list of sheet buttons out in one horizontal row, with density-scaled gaps, against
 * the trailing edge, and centers each button vertically. onMeasure stores each button's gap and
 * the total row width, and onLayout reads them back, so layout relies on a measure pass having run
 * first. The view owns its buttons: it passes environment changes on to them and closes them when
 * it is closed.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.input.phase.NativeViewPointerHitLayout
import java.util.Collections
import kotlin.math.max
import kotlin.math.roundToInt

internal class LibrarySheetActions(
    context: Context,
    private val host: NativeActionSheetContentContext,
    val buttons: List<LibrarySheetButton>,
) : ViewGroup(context), AutoCloseable {
    private var environment = host.environment
    private var contentWidth = 0
    private var closed = false
    private val measuredGaps = IntArray(buttons.size)
    /**
     * Lists the buttons' hit layouts in reverse order and shares them with the host through a
     * read-only wrapper.
     */
    private val hitChildren = Collections.unmodifiableList(buttons.asReversed().map { it.hitLayout })
    val hitLayout: NativeViewPointerHitLayout = host.hit(this, emptyList(), ::hitChildren)
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        buttons.forEach(::addView)
    }
    fun bindEnvironment(value: ReverbViewEnvironment) {
        if (environment === value) return
        // True when the text density stays the same; only a density change alters the gap, so only
        // that case asks for a new layout.
        val density = environment.textDensity == value.textDensity
        environment = value
        buttons.forEach { it.bindEnvironment(value) }
        if (!density) requestLayout()
    }
    override fun close() {
        // A second call does nothing, so the buttons are closed once.
        if (closed) return
        closed = true
        // Close in reverse order; the first failure is thrown with the later ones suppressed.
        var failure: Throwable? = null
        for (button in buttons.asReversed()) {
            try {
                button.close()
            } catch (e: Throwable) {
                if (failure == null) failure = e else if (failure !== e) failure.addSuppressed(e)
            }
        }
        if (failure != null) throw failure
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var x = 0
        var height = 0
        // The gap is 8 density-scaled units, so it is 16 px at density 2.
        val gap = (environment.textDensity.density * 8f).roundToInt()
        buttons.forEachIndexed { index, button ->
            measuredGaps[index] = if (index > 0) gap.coerceAtMost(max(0, width - x)) else 0
            x += measuredGaps[index]
            // Each button may use only the width that remains after the buttons and gaps before
            // it.
            button.measure(MeasureSpec.makeMeasureSpec(max(0, width - x), MeasureSpec.AT_MOST), heightMeasureSpec)
            x += button.measuredWidth
            height = max(height, button.measuredHeight)
        }
        contentWidth = x
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Starts the row so that it ends at the far edge: with width 300 and contentWidth 120, x
        // starts at 180.
        var x = width - contentWidth
        buttons.forEachIndexed { index, button ->
            x += measuredGaps[index]
            // In RTL the positions are mirrored, so with a first button 50 wide the example gives
            // a left of 70 instead of 180, and the row sits against the left edge.
            val itemLeft = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - x - button.measuredWidth else x
            val itemTop = ((height - button.measuredHeight) * 0.5f).roundToInt()
            button.layout(itemLeft, itemTop, itemLeft + button.measuredWidth, itemTop + button.measuredHeight)
            x += button.measuredWidth
        }
    }
}
