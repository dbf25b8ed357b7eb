/*
 * The surface of a settings or action menu: a rounded fill holding a vertical viewport that
 * scrolls the column of rows. The menu is as wide as its widest row, between 112dp and 280dp, and
 * as tall as its rows up to the height offered. bindRetained keeps one row per action, reusing
 * rows by position.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import app.garravan.reverb.`NativeMainScreenView$noNestedScroll$1`
import garravan.ui.components.NativeColorScheme
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.TextStyle
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

internal class SettingsMenuContent(
    context: Context,
    val density: DensityWithConverter,
    style: TextStyle,
    resolver: PlatformFontResolver,
    private var palette: NativeColorScheme,
    scrollState: NativeVerticalScrollState,
    frameClock: MonotonicFrameClock,
    scope: CoroutineScope,
) : ViewGroup(context), AutoCloseable {
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.surfaceContainerHigh }
    val column = SettingsMenuColumn(context, style, density, resolver) { _: Any? -> false }
    val viewport = NativeVerticalViewport(
        context, scrollState, density, frameClock, scope, `NativeMainScreenView$noNestedScroll$1`(), palette.onSurfaceVariant,
    )

    init {
        setWillNotDraw(false)
        clipChildren = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        viewport.setContent(column)
        addView(viewport)
    }

    /** One row per action, in order; surplus rows are closed and removed. */
    fun bindRetained(actions: List<ReverbMenuAction>, palette: NativeColorScheme, containerColor: Int) {
        this.palette = palette
        fill.color = containerColor
        val rows = column.rows
        while (rows.size > actions.size) {
            val row = rows.removeAt(rows.lastIndex)
            row.close()
            column.removeView(row)
        }
        actions.forEachIndexed { index, action ->
            val row = rows.getOrNull(index) ?: SettingsMenuItemView(
                context, column.style, density, column.resolver, palette, column.interestedParent,
            ).also {
                rows += it
                column.addView(it)
            }
            row.bindAction(action)
        }
        column.requestLayout()
        requestLayout()
        invalidate()
    }

    override fun close() = column.close()

    private fun dp(value: Float) = (value * density.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var widest = 0
        for (row in column.rows) {
            row.measure(unspecified, unspecified)
            widest = max(widest, row.measuredWidth)
        }
        var width = widest.coerceIn(dp(112f), dp(280f))
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = min(width, MeasureSpec.getSize(widthMeasureSpec))
        }
        // 8dp of padding above and below the rows.
        val padding = dp(8f)
        val heightLimit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            max(0, MeasureSpec.getSize(heightMeasureSpec) - padding * 2)
        }
        viewport.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            if (heightLimit == Int.MAX_VALUE) unspecified else MeasureSpec.makeMeasureSpec(heightLimit, MeasureSpec.AT_MOST),
        )
        setMeasuredDimension(width, viewport.measuredHeight + padding * 2)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val padding = dp(8f)
        viewport.layout(0, padding, width, padding + viewport.measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        // The same 18dp corners as the content's hit test.
        val radius = min(dp(18f).toFloat(), min(width, height) * 0.5f)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, fill)
    }
}
