/*
 * Collects save-feedback visibility only while the lifecycle is RESUMED, restarting collection on
 * each resume.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

private suspend fun NativeCaptureUiOwner.restartFeedbackDeadline(
    current: CaptureSaveStatus.Saved,
) = lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
    collectSaveFeedbackVisibility(current)
}
