/*
 * Two suspend helpers wait an accessibility-adjusted timeout before acting. One dismisses
 * saved-capture feedback, checking shouldDismiss and cancellation around each suspension. The
 * other closes a library deletion undo window by moving the state to FOREGROUND_COMMIT and running
 * the expiry callback.
 */
package app.garravan.reverb

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal suspend fun dismissSavedFeedbackAfterTimeout(
    saved: CaptureSaveStatus.Saved,
    accessibilityManager: NativeActivityAccessibilityManager,
    currentSavedStatus: () -> CaptureSaveStatus?,
    onDismiss: () -> Unit,
    delayMillis: suspend (Long) -> Unit = { delay(it) },
    shouldDismiss: () -> Boolean,
    waitForRestart: suspend () -> Unit
) {
    if (!shouldDismiss()) return
    // waitForRestart can suspend for a long time, so shouldDismiss is checked again afterward.
    waitForRestart()
    coroutineContext.ensureActive()
    if (!shouldDismiss()) return
    delayMillis(
        recommendedFeedbackTimeoutMillis(
            accessibilityManager = accessibilityManager,
            baseTimeoutMillis = 1500L,
            hasAction = true,
            keepLonger = false
        )
    )
    coroutineContext.ensureActive()
    // Dismiss only if the same saved status is still shown.
    if (shouldDismiss() && currentSavedStatus() === saved) onDismiss()
}

internal suspend fun runLibraryUndoDeadline(
    state: LibraryDeletionState,
    revision: Long,
    accessibilityManager: NativeActivityAccessibilityManager,
    delayMillis: suspend (Long) -> Unit = { delay(it) },
    onUndoExpired: suspend () -> Unit
) {
    delayMillis(
        recommendedFeedbackTimeoutMillis(
            accessibilityManager = accessibilityManager,
            baseTimeoutMillis = 4500L,
            hasAction = false,
            keepLonger = true
        )
    )
    coroutineContext.ensureActive()
    // A phase other than UNDO or a revision mismatch means this timer is stale, so it returns
    // without committing.
    if (state.phase != LibraryDeletionState.Phase.UNDO || revision != state.undoRevision) return
    state.phase = LibraryDeletionState.Phase.FOREGROUND_COMMIT
    try {
        onUndoExpired()
    } finally {
        // This runs on success, exception or cancellation. The phase returns to IDLE only if
        // onUndoExpired left it at FOREGROUND_COMMIT, so any phase the callback set is kept.
        if (state.phase == LibraryDeletionState.Phase.FOREGROUND_COMMIT) {
            state.phase = LibraryDeletionState.Phase.IDLE
        }
    }
}
