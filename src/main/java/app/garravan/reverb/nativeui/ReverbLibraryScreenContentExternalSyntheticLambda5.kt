/*
 * Asks the controller to delete this single recording, wrapped in a one-element list.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.RecordingEntity

class ReverbLibraryScreenContentExternalSyntheticLambda5(
    @JvmField val content: ReverbLibraryScreenContent,
    @JvmField val entity: RecordingEntity,
) : Function0<Unit> {

    override fun invoke() {
        content.owner.deleteRecordings(listOf(entity))
    }
}
