/*
 * Asks the recording repository, through the application context, whether known recordings in the
 * tree can be moved.
 */
package app.garravan.reverb

private class NativeSettingsOwnerMoveAvailabilityCheck(
    private val owner: NativeSettingsOwner,
) {
    suspend operator fun invoke(treeUri: String, fallback: () -> Boolean) =
        RecordingRepository.hasMovableKnownRecordings(owner.context.applicationContext, treeUri, fallback)
}
