/*
 * Turns a confirmed clear-buffer prompt into a running clear on the service. invoke admits the
 * operation under bufferClearLock and records it as the service's active operation and status.
 * submit then brings the service to the foreground and queues the work. On every path the pending
 * prompt is cleared and the UI republished, ending either with the operation id tracked or with an
 * error message.
 */
package app.garravan.reverb.nativeui

import android.content.Intent
import app.garravan.reverb.AppFeedbackCenter
import app.garravan.reverb.BufferClearPhase
import app.garravan.reverb.BufferClearStatus
import app.garravan.reverb.FeedbackTone
import app.garravan.reverb.NativeCaptureUiOwner
import app.garravan.reverb.R
import app.garravan.reverb.ReverbService
import app.garravan.reverb.foregroundServiceTypesForWork
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import kotlin.jvm.internal.FunctionReferenceImpl

class ClearBufferConfirmAction(
    receiver: NativeCaptureUiOwner
) : () -> Any?, FunctionReferenceImpl(0, receiver, NativeCaptureUiOwner::class.java, "confirmClearBuffer", "confirmClearBuffer()V", 0) {
    override fun invoke() {
        val owner = receiver as NativeCaptureUiOwner
        val buffer = owner.pendingClearBuffer
        var operationId: Long? = null
        if (buffer != null) {
            val service = owner.service
            if (service != null) {
                val generation = service.captureControlFence.generation.get()
                val operation = synchronized(service.bufferClearLock) {
                    // Admission is refused while admission is closed, the stores are not ready,
                    // the service is being destroyed, no executor exists, another clear is active,
                    // or durable listening targets the slot being cleared.
                    if (service.bufferClearAdmissionClosed || !service.captureStoresReady ||
                        service.serviceDestroying || service.bufferClearExecutor == null ||
                        service.activeBufferClearOperation != null ||
                        (service.durableListeningIntentEnabled &&
                                service.activeBufferSlot == buffer)
                    ) {
                        null
                    } else {
                        // Setting the active operation inside the lock is what makes a second
                        // confirm see it and be refused; getAndIncrement gives each admitted
                        // operation its own id.
                        ReverbService.BufferClearOperation(
                            service.nextBufferClearOperationId.getAndIncrement(),
                            buffer
                        ).also { work ->
                            service.activeBufferClearOperation = work
                            service.bufferClearStatus = BufferClearStatus(work.id, buffer)
                        }
                    }
                }
                if (operation != null) {
                    operationId = submit(service, operation, generation, buffer)
                }
            }
            owner.pendingClearBuffer = null
            if (service != null && operationId != null) {
                owner.activeClearOperationId = operationId
                // Prefers the service's current status, which may already have advanced, over a
                // fresh status built for this id.
                owner.bufferClearStatus = service.bufferClearStatus
                    ?: BufferClearStatus(operationId, buffer)
            } else {
                owner.errorMessage = owner.context.resources.getString(R.string.clear_buffer_failed)
            }
            owner.publish()
        }
    }

    // Keeps the service in the foreground and queues the admitted clear; any failure
    // finishes the operation as FAILED and yields null.
    private fun submit(
        service: ReverbService,
        operation: ReverbService.BufferClearOperation,
        generation: Long,
        buffer: ReverbService.BufferSlot
    ): Long? {
        // A destroying service or a replaced operation skips straight to the end, which finishes
        // the operation as FAILED.
        if (!service.serviceDestroying) {
            val stillActive = synchronized(service.bufferClearLock) {
                service.activeBufferClearOperation == operation
            }
            if (stillActive) {
                service.foregroundServiceTimedOut = false
                val promoted = try {
                    // With no foreground types yet, the service is first started with a keep-alive
                    // action.
                    if (service.foregroundServiceTypes == 0) {
                        service.startForegroundService(
                            Intent(service, service.javaClass)
                                .setAction("app.garravan.reverb.BUFFER_CLEAR_KEEPALIVE")
                        )
                    }
                    val foregroundServiceTypes = service.foregroundServiceTypes
                    val hasActiveExport = service.hasActiveExport()
                    // Promotes when the service is still not in the foreground, or when the lowest
                    // type bit is set and no export is active. For example, types 1 with no export
                    // promotes, while types 1 during an export does not.
                    if (foregroundServiceTypes == 0 ||
                        (foregroundServiceTypes and 1) != 0 && !hasActiveExport
                    ) {
                        service.promoteForeground(foregroundServiceTypesForWork(8, false, false), false, false)
                    }
                    true
                } catch (e: RuntimeException) {
                    service.reportError(
                        ReverbService.userFacingError(service.getString(R.string.clear_buffer_failed), e)
                    )
                    false
                }
                if (promoted) {
                    val task = FutureTask { service.prepareBufferClear(operation, generation, buffer) }
                    try {
                        // Rechecked under the lock because admission may have closed, or the
                        // operation may have been replaced, since the first check.
                        synchronized(service.bufferClearLock) {
                            if (service.bufferClearAdmissionClosed ||
                                service.activeBufferClearOperation != operation
                            ) {
                                throw RejectedExecutionException("Buffer Clear admission is closed")
                            }
                            // The executor run is given the preparation task, and that task is
                            // posted to the audio handler; a false from post becomes a rejection.
                            service.bufferClearExecutor.execute { service.runBufferClear(operation, task) }
                            if (!service.audioHandler.post(task)) {
                                throw RejectedExecutionException("Buffer Clear preparation was rejected")
                            }
                        }
                        return operation.id
                    } catch (e: RejectedExecutionException) {
                        // The unstarted preparation is cancelled without interrupting, and the
                        // operation is finished as FAILED with zero counts. No feedback is given
                        // while the service is being destroyed, and the AppFeedbackCenter notice
                        // is posted only when no app UI is in the foreground.
                        task.cancel(false)
                        service.finishBufferClearOperation(operation, BufferClearPhase.FAILED, 0L, 0L, 0, 0)
                        if (!service.serviceDestroying) {
                            service.reportPersistentStoreFailure("start clear history", e)
                            if (!service.appUiForegroundOwners.foreground) {
                                AppFeedbackCenter.post(
                                    service.getString(R.string.clear_buffer_failed),
                                    FeedbackTone.ERROR
                                )
                            }
                        }
                        return null
                    }
                }
            }
        }
        service.finishBufferClearOperation(operation, BufferClearPhase.FAILED, 0L, 0L, 0, 0)
        return null
    }
}
