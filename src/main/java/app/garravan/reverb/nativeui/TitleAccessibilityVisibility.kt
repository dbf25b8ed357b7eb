/*
 * Function object that builds the node for the top bar's title through the wrapped function and
 * returns true whenever that node's hidden flag is false.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView
import garravan.ui.text.view.NativeSourceAccessibilityNode

internal class TitleAccessibilityVisibility(
    private val accessibilityNode: (ParagraphView) -> NativeSourceAccessibilityNode,
    private val view: ReverbSettingsTopBarView,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val internalReplicaView: ReverbSettingsTopBarView = this.view
        return this.accessibilityNode.invoke(internalReplicaView.title).hidden.not()
    }
}
