/*
 * Wraps a trim-copy call and its four captured arguments as a no-argument suspend function that
 * runs the copy as captured.
 */
package app.garravan.reverb

import android.content.Context

internal class SaveTrimCopyLambda(
    private val saveCopy: suspend (Context, RecordingEntity, Int, Int) -> RecordingEntity?,
    private val trimContext: Context,
    private val recording: RecordingEntity,
    private val startMillis: Int,
    private val endMillis: Int,
) : suspend () -> RecordingEntity? {
    /**
     * Returns whatever saveCopy returns, null included.
     */
    override suspend fun invoke(): RecordingEntity? {
        return saveCopy(
            trimContext,
            recording,
            startMillis,
            endMillis,
        )
    }
}
