/*
 * Each true emission of feedbackVisible starts dismissSavedFeedbackAfterTimeout with callbacks for
 * session ownership, refresh, dismissal and frame waits.
 */
package app.garravan.reverb

import kotlinx.coroutines.flow.collectLatest

internal suspend fun NativeCaptureUiOwner.collectSaveFeedbackVisibility(
    current: CaptureSaveStatus.Saved,
) = feedbackVisible.collectLatest { visible ->
    if (!visible) return@collectLatest
    dismissSavedFeedbackAfterTimeout(
        current = current,
        accessibilityManager = accessibilityManager,
        ownershipToken = {
            statusSessionOwnership.current
        },
        onRefresh = {
            ::feedbackVisible.animatorTimeoutAction()
        },
        onDismiss = ::canDisplaySaveFeedback,
        frameWait = ::restartFeedbackFrameWait,
    )
}
