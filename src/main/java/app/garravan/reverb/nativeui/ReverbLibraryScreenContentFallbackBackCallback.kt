package app.garravan.reverb.nativeui

import androidx.activity.OnBackPressedCallback

import app.garravan.reverb.recordingMutations

/*
 * Collapses the expanded playback row on Back, unless the library input is
 * inactive, selection mode is on, the expanded row changed, or a mutation
 * is running for that recording.
 */
class ReverbLibraryScreenContentFallbackBackCallback(
    val content: ReverbLibraryScreenContent,
) : OnBackPressedCallback(false) {
    /**
     * Without an expanded row, Back does nothing here.
     */
    override fun handleOnBackPressed() {
        val owner = content.owner

        val retained = owner.expandedRecordingOwner
            ?: return

        val recordingId = retained.recordingId

        val mutationActive = recordingMutations.isActive(
            recordingId,
        )

        if (!owner.input.active ||
            owner.selectedIds.isNotEmpty() ||
            owner.expandedRecordingOwner !== retained ||
            mutationActive ||
            recordingMutations.isActive(recordingId)
        ) {
            return
        }

        // Reached only when every check above passes, so collapsing never happens during selection
        // or while that recording is being changed.
        owner.setExpandedRecording(null)
    }
}
