/*
 * Reports whether the delete content's body has a present source node, looked up with 0f.
 */
package app.garravan.reverb.nativeui

internal class TileDeleteBodyPresent(
    private val accessibility: NativeActionSheetAccessibility,
    private val content: QuickTileDeleteContent,
) : () -> Boolean {
    override fun invoke(): Boolean =
        accessibility.sourceNode(content.body, 0f).present
}
