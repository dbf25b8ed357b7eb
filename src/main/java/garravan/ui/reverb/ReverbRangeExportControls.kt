/*
 * Builds a fixed-height control row in which a themed surface fills the container and holds an
 * inner group. That group puts the close button at the left edge, the buffer pill in the center
 * and the export button at the right, each centered vertically. The outer measure forces the
 * surface to the container's exact size. Construction requires the theme's appearance, palette and
 * density to be the native types cast below, or the casts throw. onCancel and onExport start as
 * no-ops for callers to replace.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.nativeui.ExportContent
import app.garravan.reverb.nativeui.reverbRangeLabels
import app.garravan.reverb.viewEnvironment

import kotlinx.coroutines.CoroutineScope

import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeGroupSurfaceRecipe
import garravan.ui.components.NativeProgressButtonRecipe
import garravan.ui.components.NativeUiAppearance
import garravan.ui.unit.DensityWithConverter

import kotlin.math.roundToInt

class ReverbRangeExportControls(
    context: Context,
    var environment: ReverbEnvironment,
    action: () -> Unit,
    scope: CoroutineScope,
) : ViewGroup(context) {
    var visualKey: VisualKey? = null
    val labels = reverbRangeLabels
    val surfaceRecipe: NativeGroupSurfaceRecipe =
        (environment.theme.appearance as NativeUiAppearance).groupSurfaces.rangeControls
    val surface = surfaceRecipe.create(context, ReverbTextSurface::invalidate)
    val close = ReverbStandardIconButtonView(
        context,
        environment,
        { onCancel() },
        50f,
        ReverbGlyphView(
            context,
            ReverbIcon.Close,
            (environment.theme.palette as NativeColorScheme).onSurface
        )
    )
    val pillRecipe: NativeGroupSurfaceRecipe =
        (environment.theme.appearance as NativeUiAppearance).groupSurfaces.rangeBufferPill
    val pillSurface = pillRecipe.create(
        context,
        ReverbTextSurface::invalidate,
    )
    val pill = BufferPill(context, environment, 0.toByte())
    val exportRecipe: NativeProgressButtonRecipe =
        (environment.theme.appearance as NativeUiAppearance).buttons.rangeExport
    /**
     * checkNotNull throws IllegalStateException when the export recipe's button surface has no
     * radius.
     */
    val exportSurface = NativeGroupLayout(
        context,
        checkNotNull(exportRecipe.button.surface.radiusDp).toFloat(),
        1,
        ReverbTextSurface::invalidate,
    )
    internal val exportAction = ExportContent(context, environment.viewEnvironment(), action, scope)

    /**
     * The controls callback reads these when it is invoked, so reassigning them later still takes
     * effect.
     */
    var onCancel: () -> Unit = {}
    var onExport: () -> Unit = {}

    init {
        // Row holding the close button, the buffer pill and the export button.
        val group = object : ViewGroup(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Children are measured first so onLayout can use their measured sizes, and this
                // group always takes the full spec sizes.
                measureChildren(widthMeasureSpec, heightMeasureSpec)
                setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec)
                )
            }

            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                place(close, 0)
                // For example, a width of 400 and a pill width of 120 place the pill at x = 140.
                place(pillSurface, (width - pillSurface.measuredWidth) / 2)
                place(exportSurface, width - exportSurface.measuredWidth)
            }

            private fun place(child: View, x: Int) {
                // Integer division centers the child and rounds down: a height of 141 with a
                // 100-pixel child gives y = 20.
                val y = (height - child.measuredHeight) / 2
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            }
        }
        // NO affects only this container, so descendants such as the buttons stay reachable by
        // accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(this.surface)
        this.surface.content.addView(
            group,
            NativeGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        group.addView(close)
        group.addView(pillSurface)
        group.addView(exportSurface)
        pillSurface.content.addView(
            pill,
            NativeGroupLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
        exportSurface.content.addView(
            exportAction,
            NativeGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * Rounds to the nearest pixel: dp(70) at density 2.625 is 183.75, which becomes 184.
     */
    fun dp(value: Int) = (value * (environment.theme.density as DensityWithConverter).density).roundToInt()
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        surface.layout(0, 0, width, height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // 70 dp is the preferred height. resolveSize returns it under UNSPECIFIED, the smaller of
        // it and the spec size under AT_MOST, and the spec size under EXACTLY, while width always
        // takes the spec size.
        val height = resolveSize(dp(70), heightMeasureSpec)
        surface.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(width, height)
    }

    /**
     * Data class equality compares all six fields, so two keys match only when every field is
     * equal.
     */
    data class VisualKey(
        val environment: ReverbEnvironment,
        val loading: Boolean,
        val available: Boolean,
        val wheelEditing: Boolean,
        val oneShot: Boolean,
        val canClose: Boolean,
    )
}
