package app.garravan.reverb

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The generation identifies this request, so a superseded task does not clear a newer job.
 */
internal suspend fun NativeLibraryController.shareRecordingsTask(
    deliveryRef: Ref.ObjectRef<Any?>,
    generation: Int,
    targets: List<RecordingEntity>,
) {
    try {
        var failure: Throwable? = null
        val intent = try {
            withContext(Dispatchers.IO) { buildShareIntent(targets) }
        } catch (error: CancellationException) {
            // Cancellation must propagate so the coroutine ends promptly; only other runtime
            // failures are turned into a null intent.
            throw error
        } catch (error: RuntimeException) {
            // A failed build still completes the delivery, with a null result and its cause for
            // the failure message, so the waiter is not left hanging.
            failure = error
            null
        }
        val delivery = deliveryRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property delivery has not been initialized")
        with(delivery as RecordingOpenResultDelivery) {
            // Delivers at most once, and never after the delivery has gone terminal.
            if (!completed && !terminal) {
                completed = true
                result = intent
                this.failure = failure
                drain()
            }
        }
    } finally {
        // Only the most recent share request clears the running job.
        if (generation == shareGeneration[0]) shareJob[0] = null
    }
}
