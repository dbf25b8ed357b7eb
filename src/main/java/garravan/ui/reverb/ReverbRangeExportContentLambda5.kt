/*
 * Builds an accessibility node for one timeline endpoint by passing it to the given function and
 * casting the result. classId 0 selects the start endpoint, and any other value selects the end.
 */
package garravan.ui.reverb

import garravan.ui.text.view.NativeSourceAccessibilityNode

class ReverbRangeExportContentLambda5(
    private val function: Function1<Any?, Any?>,
    private val content: app.garravan.reverb.nativeui.ReverbRangeExportContent,
    private val classId: Byte,
) : Function0<NativeSourceAccessibilityNode> {

    override fun invoke(): NativeSourceAccessibilityNode {
        var result : NativeSourceAccessibilityNode
        when (this.classId.toInt()) { 
        	0 -> {
                        // The cast throws if the function returns anything other than a
                        // NativeSourceAccessibilityNode.
                        result = function.invoke(content.timeline.endpointStart) as NativeSourceAccessibilityNode
                    }
        	else -> {
                        result = function.invoke(content.timeline.endpointEnd) as NativeSourceAccessibilityNode
                    }
        }
        
        return result
    }
}
