/*
 * The painted surface of a segmented selector: a NativeGroupLayout with the segmented style's
 * 30 dp radius that holds the segment host. bindSurface paints it from the control palette (the
 * raised fill, the outline border and the palette's surface preset), and every change of its
 * painted fill goes to onPaintedSurfaceChanged.
 */
package garravan.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import garravan.ui.controls.ControlPalette

class NativeSegmentedSurface(
    context: Context,
    onPaintedSurfaceChanged: (View) -> Any?,
) : NativeSegmentedPresentation {
    private val group = NativeGroupLayout(context, 30f, LinearLayout.HORIZONTAL) { onPaintedSurfaceChanged(it) }

    override fun getSurface(): ViewGroup = group

    override fun getPaintedSurfaceColor(): Int? = group.getPaintedFillColor()

    override fun getPaintedTextSurface(): Long = group.getPaintedTextSurface()

    override fun setContent(host: ViewGroup) {
        group.addRow(host, NativeGroupLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun bindSurface(palette: ControlPalette) {
        group.setSurfacePreset(palette.surfacePreset)
        group.setPalette(palette.raised, palette.outline)
    }
}
