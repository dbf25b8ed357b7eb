/*
 * Runs one of two actions on a content object, chosen by classId. Value 0, and any value other
 * than 1, returns the content's interactionEnabled. Value 1 calls the content's onExport and
 * returns Unit.
 */
package garravan.ui.reverb

class ReverbRangeExportContentLambda4(
    private val content: app.garravan.reverb.nativeui.ReverbRangeExportContent,
    private val classId: Byte,
) : Function0<Any> {

    override fun invoke(): Any {
        var result : Any
        when (this.classId.toInt()) { 
        	0 -> {
                        result = content.interactionEnabled
                    }
        	1 -> {
                        val state = content.state
                        val selectionDurationSeconds = state.selectionDurationExactSeconds
                        // Export runs only while no selection-duration edit has a target and the
                        // duration is finite and positive.
                        if (state.selectionDurationInteraction.target == null) {
                            // NaN fails every comparison and infinity exceeds MAX_VALUE, so both
                            // are rejected here.
                            if (Math.abs(selectionDurationSeconds) <= Double.MAX_VALUE && selectionDurationSeconds > 0.0) {
                                content.onExport.invoke()
                            }
                        }
                        
                        result = Unit
                    }
        	else -> {
                        result = content.interactionEnabled
                    }
        }
        
        return result
    }
}
