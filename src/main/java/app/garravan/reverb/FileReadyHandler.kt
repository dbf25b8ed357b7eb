/*
 * Passes a finished recording to a new NotifyFileReceiver built from the stored context.
 */
package app.garravan.reverb

import android.content.Context

private class FileReadyHandler(
    private val context: Context,
) : (RecordingEntity) -> Unit {
    override fun invoke(recording: RecordingEntity) {
        NotifyFileReceiver(context).fileReady(recording)
    }
}
