package app.garravan.reverb.nativeui

/**
 * Reports whether the title's accessibility node is not hidden, checked again on every call.
 */
internal class TitleAccessibilityVisibility(
    private val accessibilityNode: (ReverbParagraphView) -> NativeSourceAccessibilityNode,
    private val view: ReverbSettingsTopBarView,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val internalReplicaView: ReverbSettingsTopBarView = this.view
        return this.accessibilityNode.invoke(internalReplicaView.title).hidden.not()
    }
}
