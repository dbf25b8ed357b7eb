/*
 * Tests an Offset against the viewport widened by left on each side horizontally only; with left
 * 16 and width 300, x from -16 up to but not including 316 passes.
 */
package app.garravan.reverb.nativeui

import garravan.ui.geometry.Offset
import garravan.ui.scroll.NativeVerticalViewport

internal class ViewportContainsOffset(
    private val left: Int,
    private val viewport: NativeVerticalViewport,
) : (Offset) -> Boolean {

    override fun invoke(position: Offset): Boolean =
        position.x >= -left &&
            position.x < viewport.width + left &&
            position.y >= 0f &&
            position.y < viewport.height
}
