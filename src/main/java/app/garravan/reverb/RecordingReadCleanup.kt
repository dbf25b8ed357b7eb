/*
 * Gives a single object many roles by keeping one untyped holder field. Each method casts that
 * field to the type its role stores there. The owner-backed callbacks forward binding or
 * onboarding events to a capture or onboarding UI owner and then publish. A string set drives
 * `cancelMissing`, and an atomic counter counts down lifetimes in `finish`. A state flow of
 * accepted saves and a revision acts as a barrier: `changeAcceptedSaves` moves the count and the
 * revision, and `readSettled` waits on them so that a read does not overlap a save.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.SettingsSilenceActions

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.first

// One holder field serves several roles; each member reads it as the type its role stores there.
class RecordingReadCleanup : Flow<Any?>, CaptureServiceUiOwner.BindingCallbacks, SettingsSilenceActions {
    @JvmField
    var onFailure: Any? = null

    /**
     * The byte picks the initial holder. 5 gives a HashMap, 12 an unset AtomicBoolean, 13 the id
     * set for `cancelMissing`, 14 a barrier state with zero saves at revision 0, and 15 a zero
     * counter for `finish`. Any other value gives a LinkedHashMap.
     */
    constructor(kind: Byte) {
        onFailure = when (kind.toInt()) {
            5 -> HashMap<Any?, Any?>()
            12 -> AtomicBoolean(false)
            13 -> LinkedHashSet<String>()
            14 -> MutableStateFlow(SettingsCommitBarrier.State(0, 0L))
            15 -> AtomicInteger(0)
            else -> LinkedHashMap<Any?, Any?>()
        }
    }

    constructor(onFailure: Any?) {
        this.onFailure = onFailure
    }

    /**
     * This leaves the holder null, so any method that casts it to a non-null type fails; `revoke`
     * accepts null.
     */
    constructor()

    /**
     * Starts calibration with `true`, then reports whether the controller is both running and
     * holding right after that call.
     */
    override fun beginHeld(): Boolean {
        val owner = onFailure as NativeOnboardingScreenOwner
        owner.beginCalibration(true)
        return owner.calibrationBinding.controller.running &&
            owner.calibrationBinding.controller.holding
    }

    /**
     * Republishes only when a rejection was recorded, so repeated acceptances cause no extra
     * publish.
     */
    override fun bindingAccepted() {
        val owner = onFailure as NativeCaptureUiOwner
        if (owner.serviceBindingRejected) {
            owner.serviceBindingRejected = false
            owner.publish()
        }
    }

    /**
     * The flag is set before `unavailable(false)` runs, so the publish it triggers already shows
     * the rejection.
     */
    override fun bindingRejected() {
        (onFailure as NativeCaptureUiOwner).serviceBindingRejected = true
        unavailable(false)
    }

    override fun calibrate() {
        (onFailure as NativeOnboardingScreenOwner).beginCalibration(false)
    }

    override fun cancel() {
        (onFailure as NativeOnboardingScreenOwner).calibrationBinding.controller.cancel(false)
    }

    /**
     * `known` holds ids already handled. `retainAll` forgets ids that left `current`, so an id
     * that returns is handled again. New ids are handled once and taken out of `pending`, then
     * pending ids not in `retained` are handled and dropped. Example: known {a}, current {a,b},
     * pending {b,c}, retained {} handles b, then c, leaving known {a,b} and pending empty.
     */
    fun cancelMissing(
        current: Set<String>,
        retained: Set<String>,
        pending: MutableSet<String>,
        handle: (String) -> Unit,
    ) {
        @Suppress("UNCHECKED_CAST")
        val known = onFailure as MutableSet<String>
        known.retainAll(current)
        for (id in current) {
            if (!known.contains(id)) {
                handle(id)
                known.add(id)
                pending.remove(id)
            }
        }
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val id = iterator.next()
            if (!retained.contains(id)) {
                handle(id)
                iterator.remove()
            }
        }
    }

    /**
     * Synchronized so concurrent callers cannot lose an update between reading and writing the
     * value. Every call bumps the revision, even with delta 0. Underflow throws before anything
     * changes. Example: (1 save, revision 7) with delta -1 becomes (0, 8).
     */
    @Synchronized
    fun changeAcceptedSaves(delta: Int) {
        @Suppress("UNCHECKED_CAST")
        val state = onFailure as MutableStateFlow<SettingsCommitBarrier.State>
        val value = state.value
        val acceptedSaves = value.acceptedSaves + delta
        if (acceptedSaves < 0) {
            throw IllegalStateException("Settings save ownership underflow")
        }
        state.value = SettingsCommitBarrier.State(acceptedSaves, value.revision + 1L)
    }

    /**
     * Delegates to whatever Flow the holder keeps and re-emits each value unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (onFailure as Flow<*>).collect(FlowCollector { value -> collector.emit(value) })
    }

    override fun completeTap() {
        (onFailure as NativeOnboardingScreenOwner).calibrationBinding.controller.completeTap()
    }

    /**
     * Applies only when the onboarding is on visible page 2, open, shown, idle in finishing, and
     * has a draft; otherwise the new config is ignored. A running calibration is cancelled before
     * the draft changes. `skipSilence` mirrors `enabled`, and the configuration's fourth component
     * is set true. `editRevision` is bumped before publishing.
     */
    override fun configChanged(silenceConfig: SilenceGateConfig) {
        val owner = onFailure as NativeOnboardingScreenOwner
        if (owner.visiblePage == 2 && !owner.closed && owner.showingOnboarding &&
            owner.finishState == OnboardingFinishState.IDLE
        ) {
            val draft = owner.draft
            if (draft != null) {
                if (owner.calibrationBinding.controller.running) {
                    owner.calibrationBinding.controller.cancel(false)
                }
                draft.silenceConfig = silenceConfig
                draft.skipSilence = silenceConfig.enabled
                owner.configuration = owner.configuration?.let {
                    it.copy(it.component1(), it.component2(), it.component3(), true)
                }
                owner.editRevision += 1L
                owner.publish()
            }
        }
    }

    override fun connected(service: ReverbService) {
        val owner = onFailure as NativeCaptureUiOwner
        owner.serviceBindingRejected = false
        val current = owner.service
        // Only a different service instance clears the old connected state; reconnecting the same
        // instance keeps it.
        if (current != null && current !== service) {
            owner.clearConnectedServiceState(false)
        }
        // The command generation and the hydrated flag are reset before the service is swapped, so
        // state from an earlier connection is not treated as current.
        owner.bookkeeping.latestListeningCommandGeneration = Long.MIN_VALUE
        owner.serviceStateHydrated = false
        owner.replaceService(service)
        // Adopts the service's clear status only while its phase is not terminal, so a clear
        // already in progress stays tracked.
        val clearStatus = service.bufferClearStatus?.takeUnless { it.phase.isTerminal() }
        if (clearStatus != null) {
            owner.activeClearOperationId = clearStatus.operationId
            owner.bufferClearStatus = clearStatus
        }
        owner.requestRecorderState(service, false)
        owner.publish()
    }

    /**
     * A CAS loop, so concurrent callers each take exactly one step. Only the call that moves the
     * count from 1 to 0 returns true. Example: 2→1 returns false, 1→0 returns true, and a further
     * call finds 0 and throws.
     */
    fun finish(): Boolean {
        val lifetimes = onFailure as AtomicInteger
        while (true) {
            val current = lifetimes.get()
            if (current <= 0) {
                break
            }
            val next = current - 1
            if (lifetimes.compareAndSet(current, next)) {
                return next == 0
            }
        }
        error("Settings runtime lifetime underflow")
    }

    override fun finishHeld() {
        (onFailure as NativeOnboardingScreenOwner).calibrationBinding.controller.finishHeld()
    }

    private val localLock = Mutex()

    /**
     * Kind 14: runs one save at a time, counted as accepted while it runs, so readSettled waits for
     * it and reads again after it.
     */
    suspend fun <T> withLocalLock(block: suspend () -> T): T = localLock.withLock {
        changeAcceptedSaves(1)
        try {
            block()
        } finally {
            changeAcceptedSaves(-1)
        }
    }

    // Repeats the read until no save ran between the settled state before and after it.
    suspend fun <T> readSettled(read: suspend () -> T): T {
        @Suppress("UNCHECKED_CAST")
        val state = onFailure as MutableStateFlow<SettingsCommitBarrier.State>
        while (true) {
            // Waits until no save is accepted. Failures are held in a Result, so they are thrown
            // only after a settled check, while cancellation escapes at once. Example: before at
            // revision 4, a save opens (1,5) and closes (0,6), after is 6, so the read repeats.
            val before = state.first { it.acceptedSaves == 0 }
            val result = try {
                Result.success(read())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            val after = state.first { it.acceptedSaves == 0 }
            if (before.revision == after.revision) {
                return result.getOrThrow()
            }
        }
    }

    /**
     * The holder is cleared before `revoke` runs, so a second call finds null and does nothing.
     */
    fun revoke() {
        val authority = onFailure as RecordingScrubAuthority?
        onFailure = null
        authority?.revoke()
    }

    override fun stopped() {
        val owner = onFailure as NativeCaptureUiOwner
        // Detaches the active save UI first, then clears the service state without force and
        // publishes once.
        owner.detachActiveSaveUi()
        owner.clearConnectedServiceState(false)
        owner.publish()
    }

    override fun unavailable(force: Boolean) {
        val owner = onFailure as NativeCaptureUiOwner
        owner.clearConnectedServiceState(force)
        owner.publish()
    }

    companion object {
        /**
         * A shared instance whose held lambda rethrows any Throwable passed to it.
         */
        @JvmField
        val Propagate = RecordingReadCleanup({ failure: Throwable -> throw failure })
    }
}
