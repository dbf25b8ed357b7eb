/*
 * Closes the context menu and shares just this one recording. Row expansion is left as it was.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.RecordingEntity

class ReverbLibraryScreenContentExternalSyntheticLambda3(
    @JvmField val content: ReverbLibraryScreenContent,
    @JvmField val entity: RecordingEntity,
) : Function0<Unit> {

    override fun invoke() {
        val owner: NativeLibraryController = content.owner
        owner.contextMenuRecordingId = null
        owner.shareRecordings(listOf(entity))
    }
}
