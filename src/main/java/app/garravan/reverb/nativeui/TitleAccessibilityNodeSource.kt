/*
 * Function object that, on every call, passes the top bar's title view to the wrapped
 * accessibility node function and returns the node it builds.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView
import garravan.ui.text.view.NativeSourceAccessibilityNode

internal class TitleAccessibilityNodeSource(
    private val accessibilityNode: (ParagraphView) -> NativeSourceAccessibilityNode,
    private val view: ReverbSettingsTopBarView,
) : () -> NativeSourceAccessibilityNode {
    override fun invoke(): NativeSourceAccessibilityNode {
        val internalReplicaView: ReverbSettingsTopBarView = this.view
        return this.accessibilityNode.invoke(internalReplicaView.title)
    }
}
