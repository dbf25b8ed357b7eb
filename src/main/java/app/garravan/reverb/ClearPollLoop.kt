/*
 * Drives the UI side of one buffer clear. run() reads the service's clear status every 100 ms,
 * copies it into the owner's bufferClearStatus and publishes. On a terminal phase it refreshes
 * recorder state, posts cancel feedback or sets an error, then resets the owner's clear fields.
 * Because it shares activeClearOperationId with the owner, resetting that field elsewhere ends the
 * loop.
 */
package app.garravan.reverb

import kotlinx.coroutines.delay

/**
 * Polls a specific clear operation until it finishes or is no longer known, then refreshes
 * recorder state.
 */
internal class ClearPollLoop(
    private val owner: NativeCaptureUiOwner,
    private val recorder: ReverbService,
    private val operationId: Long,
) {

    suspend fun run() {
        while (true) {
            // Exits without touching owner fields when the service was swapped or a newer clear
            // replaced this one.
            if (owner.service !== recorder || owner.activeClearOperationId != operationId) {
                return
            }
            val status = recorder.bufferClearStatus?.takeIf { it.operationId == operationId } ?: break
            owner.bufferClearStatus = status
            if (
                status.phase == BufferClearPhase.COMPLETED ||
                status.phase == BufferClearPhase.CANCELLED ||
                status.phase == BufferClearPhase.FAILED
            ) {
                owner.requestRecorderState(recorder)
                when (status.phase) {
                    BufferClearPhase.CANCELLED -> {
                        AppFeedbackCenter.post(
                            owner.context.resources.getString(R.string.clear_buffer_cancelled),
                            FeedbackTone.INFO,
                        )
                    }

                    BufferClearPhase.FAILED -> {
                        // A pending recorder error wins and is consumed here, an existing message
                        // comes next, and the generic text is used only when both are null.
                        owner.errorMessage = recorder.recorderErrors.pending.getAndSet(null)
                            ?: owner.errorMessage
                            ?: owner.context.resources.getString(R.string.clear_buffer_failed)
                    }

                    else -> {}
                }
                owner.activeClearOperationId = null
                owner.bufferClearStatus = null
                owner.publish()
                return
            }
            owner.publish()
            // Non-terminal phases are republished on every 100 ms pass.
            delay(100L)
        }
        // If the service no longer knows this operation, converge to recorder truth.
        owner.activeClearOperationId = null
        owner.bufferClearStatus = null
        owner.requestRecorderState(recorder)
        owner.publish()
    }
}
