/*
 * Background work of the library: deletes the given recordings as one batch
 * (RecordingRepository.deleteBatch) with the captured application context and returns the batch
 * result. Callers build it as (context, null, 1); 1 is the only case they use.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.RecordingRepository
import kotlin.coroutines.Continuation

internal class NativeLibraryInfoLeaseCallback(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") classId: Int,
) : suspend (List<*>) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(recordings: List<*>): Any? =
        RecordingRepository.deleteBatch(recordings as List<RecordingEntity>, context)
}
