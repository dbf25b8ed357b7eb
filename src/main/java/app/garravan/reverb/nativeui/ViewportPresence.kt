/*
 * Wraps, as a no-argument Boolean function, whether the binding's source node for one viewport is
 * present.
 */
package app.garravan.reverb.nativeui

import garravan.ui.scroll.NativeVerticalViewport

private class ViewportPresence(
    private val binding: NativeLibraryAccessibilityBinding,
    private val viewport: NativeVerticalViewport,
) : () -> Boolean {
    override fun invoke(): Boolean = binding.sourceNode(viewport).present
}
