/*
 * Looks up the source node for the delete content's body, passing 0f, and may return null.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.NativeSourceAccessibilityNode

internal class TileDeleteBodyNode(
    private val accessibility: NativeActionSheetAccessibility,
    private val content: QuickTileDeleteContent,
) : () -> NativeSourceAccessibilityNode? {
    override fun invoke(): NativeSourceAccessibilityNode? =
        accessibility.sourceNode(content.body, 0f)
}
