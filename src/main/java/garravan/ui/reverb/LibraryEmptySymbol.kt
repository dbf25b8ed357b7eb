/*
 * The Library's empty-state symbol: the library icon, at most 34 dp square and at 72% of
 * onSurfaceVariant, centred on a rounded surface in surfaceContainerHigh. Hidden from
 * accessibility, as is its glyph. bind rebuilds the icon only when the density changed and
 * otherwise just retints it. The range timeline builds it as its time bubble, showing a time
 * instead of the icon.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import garravan.ui.common.DropdownGroupKt.formatRangeTimeInput
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.srgbColorWithAlpha
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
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

    private var timelineView: ReverbRangeTimelineView? = null
    private var time: ParagraphView? = null

    /**
     * The range timeline's time bubble: the same surface with the endpoint's time centred in
     * place of the glyph, styled from the timeline's environment.
     */
    constructor(context: Context, timelineView: ReverbRangeTimelineView) : this(context, timelineView.environment) {
        this.timelineView = timelineView
        surface.cornerRadiusDp = 10f
        glyph.visibility = GONE
        val palette = environment.theme.palette as NativeColorScheme
        time = environment.paragraph(context, "", NativeTypographyRole.LABEL_MEDIUM, palette.onSurfaceVariant)
            .also { surface.addRow(it, NativeGroupLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER }) }
    }

    /**
     * Relabels the bubble when its endpoint moved and restyles it when styles changed: the active
     * endpoint's bubble is raised 1 dp in primaryContainer.
     */
    fun bind(seconds: Float, active: Boolean, moved: Boolean, styleDirty: Boolean) {
        val text = time ?: return
        if (moved) text.setText(formatRangeTimeInput(seconds.toDouble()))
        if (!styleDirty) return
        timelineView?.let { environment = it.environment }
        val palette = environment.theme.palette as NativeColorScheme
        surface.setPalette(if (active) palette.primaryContainer else palette.surfaceContainerHighest, 0)
        text.setTextColor(if (active) palette.onPrimaryContainer else palette.onSurfaceVariant)
        elevation = if (active) density else 0f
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
