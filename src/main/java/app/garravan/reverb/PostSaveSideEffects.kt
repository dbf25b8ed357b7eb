/*
 * What follows a verified save: the published output joins the recording catalog, so the Library
 * lists it. Registration fails when the object no longer has the identity it was verified with.
 */
package app.garravan.reverb

import android.content.Context

internal object PostSaveSideEffects {
    suspend fun registerPublishedOutput(context: Context, entity: RecordingEntity): RecordingEntity =
        RecordingRepository.registerWithCopyOwner(entity, context.applicationContext)
}
