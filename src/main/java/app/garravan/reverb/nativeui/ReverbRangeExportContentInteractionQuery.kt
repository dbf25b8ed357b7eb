/*
 * Reports the content's current interactionEnabled flag on every call.
 */
package app.garravan.reverb.nativeui

internal class ReverbRangeExportContentInteractionQuery(
    private val content: ReverbRangeExportContent,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return content.interactionEnabled
    }
}
