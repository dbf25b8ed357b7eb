/*
 * Opens an input gesture on the editor state whose enabled check rereads the content's fine seek
 * flag on every query, forwarding deltas to the given callback.
 */
package app.garravan.reverb.nativeui

internal class ReverbRangeExportContentFineGesture(
    private val content: ReverbRangeExportContent,
) : Function1<(Float) -> Unit, AutoCloseable> {
    override fun invoke(
        onDelta: (Float) -> Unit,
    ): AutoCloseable {
        return content.state
            .inputGesture(
                isEnabled = {
                    content.currentFineEnabled
                },
                onDelta = onDelta,
            )
    }
}
