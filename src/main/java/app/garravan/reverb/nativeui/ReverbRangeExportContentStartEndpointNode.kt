/*
 * Supplies the accessibility node for the timeline's start endpoint, looking the endpoint up
 * through the content at each call rather than capturing it.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.NativeRangeEndpointView
import garravan.ui.text.view.NativeSourceAccessibilityNode

internal class ReverbRangeExportContentStartEndpointNode(
    private val nodeFor: (NativeRangeEndpointView) -> NativeSourceAccessibilityNode,
    private val content: ReverbRangeExportContent,
) : () -> NativeSourceAccessibilityNode {
    override fun invoke(): NativeSourceAccessibilityNode {
        val endpoint: NativeRangeEndpointView = content.timeline.endpointStart
        return nodeFor.invoke(endpoint)
    }
}
