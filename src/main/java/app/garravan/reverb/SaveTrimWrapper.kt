/*
 * Runs a captured trim copy as a suspend function of a coroutine scope and hands the copy's
 * result, possibly null, to the receiver's terminal method.
 */
package app.garravan.reverb

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private class SaveTrimWrapper(
    private val saveCopy: suspend (Context, RecordingEntity, Int, Int) -> RecordingEntity?,
    private val trimContext: Context,
    private val recording: RecordingEntity,
    private val startMillis: Int,
    private val endMillis: Int,
    private val receiver: InlineTrimResultReceiver,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Builds the copy step from the same captured values, so this wrapper only adds the
        // reporting.
        val copyBlock = SaveTrimCopyLambda(
            saveCopy,
            trimContext,
            recording,
            startMillis,
            endMillis,
        )
        // The copy and its report must finish even if the caller is cancelled.
        withContext(NonCancellable) {
            // terminal gets null as well as a copied entity, so every copy that returns is
            // reported.
            receiver.terminal(copyBlock())
        }
    }
}
