/*
 * Messages the recorder shows for its failures, with the failure's reason appended.
 */
package app.garravan.reverb

import android.content.Context

internal object RecorderErrorMessages {
    fun bufferClearFailed(context: Context, failure: Throwable): String =
        actionableErrorMessage(context, context.getString(R.string.clear_buffer_failed), failure)
}
