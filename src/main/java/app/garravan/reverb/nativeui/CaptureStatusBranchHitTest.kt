/*
 * Tests an offset against either a circle inscribed in an icon button's visual, when kind is 0, or
 * the group geometry of a settings menu binding, for any other kind.
 */
package app.garravan.reverb.nativeui

import garravan.ui.geometry.Offset

class CaptureStatusBranchHitTest(
    private val target: Any,
    private val kind: Byte,
) : (Offset) -> Boolean {
    override fun invoke(offset: Offset): Boolean {
        if (kind.toInt() == 0) {
            // Circular hit area centred on the button's visual.
            val view = target as ReverbStandardIconButtonView
            // A 48 by 40 visual gives radius 20 centred at (24, 20), so (24, 0) lies on the edge
            // and still hits.
            val radius = minOf(view.visual.width, view.visual.height) * 0.5f
            val dx = offset.x - view.visual.width * 0.5f
            val dy = offset.y - view.visual.height * 0.5f
            return dy * dy + dx * dx <= radius * radius
        }
        val binding = target as SettingsMenuPointerBinding
        return reverbGroupGeometry(
            binding.content.width,
            binding.content.height,
            binding.density.density,
            18f,
        ).contains(offset.x, offset.y)
    }
}
