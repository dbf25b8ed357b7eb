/*
 * Handles the result of one service bind attempt and applies it to the UI owner's state only while
 * that attempt is still current. An attempt is current when the generation held in the one-element
 * array still equals the outer owner's live counter, the lease is not closed, and the host is
 * alive. A successful connect installs the bound service, adopts any clear still in progress and
 * requests recorder state. A bad binder or a disconnect clears state and raises the generation, so
 * any later callback from this connection is ignored.
 */
package app.garravan.reverb

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import kotlin.jvm.internal.Ref

class BindCandidateConnection(
    private val bindingGeneration: LongArray,
    private val outer: CaptureServiceUiOwner,
    private val closed: Ref.BooleanRef,
    private val isAlive: () -> Boolean,
    private val callbacks: AttachCallbacks
) : ServiceConnection {
    /**
     * An attempt goes stale when its lease is closed, its host has gone, or a newer bind has
     * raised the counter. For example, a captured generation of 3 against a live counter of 4
     * returns false.
     */
    private fun isCurrent(): Boolean = !closed.element &&
        isAlive.invoke() &&
        bindingGeneration[0] == outer.connectionGeneration

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        if (!isCurrent()) {
            return
        }
        // A binder of any other type gives no usable service, so the owner's state is cleared and
        // this connection is retired.
        val connectedBinder = binder as? ReverbService.BackgroundRecorderBinder
        if (connectedBinder == null) {
            callbacks.owner.clearConnectedServiceState(retainPublishedService = false)
            callbacks.owner.publish()
            outer.connectionGeneration += 1
            bindingGeneration[0] = outer.connectionGeneration
            return
        }
        val boundService = connectedBinder.getService()
        callbacks.owner.run {
            // This is an identity check: leftover state is cleared only when a different service
            // instance was held before.
            if (service != null && service !== boundService) {
                clearConnectedServiceState(retainPublishedService = false)
            }
            // The command bookkeeping and the hydration flag are reset before the new service is
            // installed, so values from the previous service do not carry over.
            bookkeeping.latestListeningCommandGeneration = Long.MIN_VALUE
            serviceStateHydrated = false
            replaceService(boundService)
            // Only a clear that is still in progress is adopted. A status in the COMPLETED,
            // CANCELLED or FAILED phase becomes null and leaves the owner's clear fields
            // unchanged.
            val status = boundService.bufferClearStatus?.takeUnless {
                it.phase == BufferClearPhase.COMPLETED ||
                    it.phase == BufferClearPhase.CANCELLED ||
                    it.phase == BufferClearPhase.FAILED
            }
            if (status != null) {
                activeClearOperationId = status.operationId
                bufferClearStatus = status
            }
        }
        callbacks.owner.requestRecorderState(boundService)
        callbacks.owner.publish()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        if (!isCurrent()) {
            return
        }
        // Unlike the close and stop paths, this keeps the published service across an unexpected
        // disconnect.
        callbacks.owner.clearConnectedServiceState(retainPublishedService = true)
        callbacks.owner.publish()
        outer.connectionGeneration += 1
        bindingGeneration[0] = outer.connectionGeneration
    }
}
