/*
 * Tracks process-wide state for durable saves: a readiness flow, the service and request that own
 * recovery, and a presentation store whose job list is exposed as state. A recovery handoff is
 * merged in by adoptRecovery while holding the presentation lock. recoveryHandoffDropped can send
 * readiness back to not-loaded. hydrateIfAbsent publishes a save only when its id is not already
 * listed.
 */
package app.garravan.reverb

import garravan.ui.reverb.ReverbTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The pending-save ledger is the ReverbTheme built by its no-argument constructor; these read its
 * slots under the names the ledger's users give them.
 */
internal typealias DurableSavePresentationState = ReverbTheme

@Suppress("UNCHECKED_CAST")
internal val ReverbTheme.mutableJobs get() = slot1 as MutableStateFlow<List<PendingSave>>
@Suppress("UNCHECKED_CAST")
internal val ReverbTheme.state get() = slot2 as StateFlow<List<PendingSave>>
@Suppress("UNCHECKED_CAST")
internal val ReverbTheme.receipts get() = slot3 as HashMap<String, DurableSavePublicationReceipt>
@Suppress("UNCHECKED_CAST")
internal val ReverbTheme.clearedIds get() = slot5 as LinkedHashSet<String>

/** Process-wide holder of durable save readiness, recovery ownership, and the pending save projection. */
object DurableSaveJobs {
    data class Readiness(val loaded: Boolean = false, val recoveryFailure: String? = null)

    internal val mutableReadiness = MutableStateFlow(Readiness())
    internal val readiness = mutableReadiness.asStateFlow()
    internal val presentation = DurableSavePresentationState()
    internal var recoveryOwner: ReverbService? = null
    internal var recoveryRequest: (() -> Unit)? = null

    /** Read-only projection of the pending saves. */
    internal val state = presentation.state

    /**
     * Returns handles only for adopted saves in the RECOVERING phase, each carrying the fresh
     * receipt issued during adoption.
     */
    internal fun adoptRecovery(
        handoff: RecoveryHandoff,
        activeIds: Set<String>
    ): List<DurableSaveHandle> = synchronized(presentation) {
        // Drop entries whose receipt is still the one the handoff was built from.
        for (id in handoff.previousIds) {
            // Receipts are compared by identity, so an entry survives if it is active or if its
            // receipt was replaced after the handoff was built.
            if (id !in activeIds && presentation.receipts[id] === handoff.receipts[id]) {
                presentation.remove(id)
            }
        }
        presentation.reconcileAuthoritativeJobs(handoff.authoritativeIds) { id ->
            id !in activeIds && presentation.receipts[id] === handoff.receipts[id]
        }
        val recovering = ArrayList<DurableSaveHandle>()
        val adopted = LinkedHashMap<String, PendingSave>()
        for (save in handoff.saves) {
            if (save.id in activeIds || save.id in presentation.clearedIds) continue
            val current = presentation.receipts[save.id]
            val loaded = handoff.receipts[save.id]
            // Adopt only when the receipt is unchanged, or when only a hydration receipt exists.
            val adoptable = current === loaded || (loaded == null && current?.fromHydration == true)
            if (!adoptable) continue
            val id = save.id
            presentation.clearedIds.remove(id)
            presentation.invalidatePublication(id)
            // A new receipt object means any older handoff no longer matches this id by identity.
            val receipt = DurableSavePublicationReceipt(id, false)
            presentation.receipts[id] = receipt
            adopted[save.id] = save
            if (save.phase == SavePhase.RECOVERING) {
                recovering += DurableSaveHandle(save.id, receipt)
            }
        }
        if (adopted.isNotEmpty()) {
            val jobs = presentation.mutableJobs
            // Jobs with adopted ids are replaced, not duplicated; for example, createdAtMillis
            // values 30, 10 and 20 end up in the order 10, 20, 30.
            jobs.value = (jobs.value.filter { it.id !in adopted } + adopted.values)
                .sortedBy { it.createdAt }
        }
        recovering
    }

    internal fun recoveryHandoffDropped(handoff: RecoveryHandoff) {
        // Readiness falls back only when a handed-off save has neither a receipt nor a visible job.
        val current = state.value
        val dropped = handoff.saves.any { save ->
            save.id !in handoff.receipts && current.none { it.id == save.id }
        }
        if (!dropped) return
        // Data-class equality means this only fires from loaded=true with a null recoveryFailure,
        // so a recorded failure is kept.
        mutableReadiness.compareAndSet(
            Readiness(loaded = true),
            Readiness(loaded = false)
        )
    }

    internal fun hydrateIfAbsent(save: PendingSave) {
        synchronized(presentation) {
            // An id that is already listed keeps its existing job, so repeated hydration of the
            // same id publishes once.
            if (presentation.mutableJobs.value.none { it.id == save.id }) {
                presentation.publish(save, true)
            }
        }
    }
}
