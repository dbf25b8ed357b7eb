package app.garravan.reverb.nativeui

/**
 * Builds the accessibility node for the bar's title paragraph each time it is called.
 */
internal class TitleAccessibilityNodeSource(
    private val accessibilityNode: (ReverbParagraphView) -> NativeSourceAccessibilityNode,
    private val view: ReverbSettingsTopBarView,
) : () -> NativeSourceAccessibilityNode {
    override fun invoke(): NativeSourceAccessibilityNode {
        val internalReplicaView: ReverbSettingsTopBarView = this.view
        return this.accessibilityNode.invoke(internalReplicaView.title)
    }
}
