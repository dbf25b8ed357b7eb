/*
 * Suspending helper that checks on the IO dispatcher whether a recording exists for a key, passing
 * the callback straight through to the repository.
 */
package app.garravan.reverb

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeSettingsOwnerMoveAvailabilityLambda(private val owner: NativeSettingsOwner) {
    suspend operator fun invoke(key: String, callback: () -> Any?): Any? {
        val applicationContext: Context = owner.context.applicationContext
        // Storage lookups run off the main thread.
        return withContext(Dispatchers.IO) {
            RecordingRepository.exists(applicationContext, key, callback)
        }
    }
}
