/*
 * The Library's empty-state symbol: the library icon, at most 34 dp square and at 72% of
 * onSurfaceVariant, centred on a rounded surface in surfaceContainerHigh. Hidden from
 * accessibility, as is its glyph. bind rebuilds the icon only when the density changed and
 * otherwise just retints it.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.srgbColorWithAlpha
import garravan.ui.unit.DensityWithConverter
import kotlin.math.roundToInt

internal class LibraryEmptySymbol(context: Context, environment: ReverbEnvironment) : ViewGroup(context) {
    var environment: ReverbEnvironment = environment
        private set
    private val density get() = (environment.theme.density as DensityWithConverter).density
    private val tint get() = srgbColorWithAlpha(0.72f, (environment.theme.palette as NativeColorScheme).onSurfaceVariant)
    internal val surface = NativeGroupLayout(context, 28f, 1) {}
    private val glyph = object : View(context) {
        var icon = ReverbIconDrawable(ReverbIcon.Library, density, tint)

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = updateBounds(w, h)

        override fun onDraw(canvas: Canvas) = icon.draw(canvas)

        fun updateBounds(width: Int, height: Int) {
            val maxSize = (density * 34f).roundToInt()
            val iconWidth = minOf(maxSize, width)
            val iconHeight = minOf(maxSize, height)
            val left = ((width - iconWidth) / 2f).roundToInt()
            val top = ((height - iconHeight) / 2f).roundToInt()
            icon.layoutDirection = layoutDirection
            icon.setBounds(left, top, left + iconWidth, top + iconHeight)
        }
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        glyph.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        surface.addRow(glyph, NativeGroupLayout.LayoutParams(-1, -1))
        addView(surface)
        bind(environment)
    }

    fun bind(next: ReverbEnvironment) {
        val previousDensity = density
        environment = next
        if (previousDensity != density) glyph.icon = ReverbIconDrawable(ReverbIcon.Library, density, tint)
        surface.setPalette((next.theme.palette as NativeColorScheme).surfaceContainerHigh, 0)
        glyph.icon.setTint(tint)
        glyph.updateBounds(glyph.width, glyph.height)
        glyph.invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        surface.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(surface.measuredWidth, surface.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        surface.layout(0, 0, width, height)
    }
}
