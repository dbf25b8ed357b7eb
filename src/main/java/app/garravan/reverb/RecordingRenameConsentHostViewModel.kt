/*
 * Tracks rename-consent hosts in a shared set, guarded by the RecordingDeletionConsent lock. When
 * the last registered host is cleared, the revision is bumped and every ungranted rename is
 * cancelled and failed as HOST_RETIRED. Each of those is dropped from the pending map unless it
 * holds the palette token. A cancelled active review that is not preparing is then detached in a
 * separate coroutine, and waiters are signalled.
 */
package app.garravan.reverb

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.launch

class RecordingRenameConsentHostViewModel : ViewModel() {
    init {
        synchronized(RecordingDeletionConsent) {
            @Suppress("UNCHECKED_CAST")
            (RecordingDeletionConsent.renameHost.mutable as MutableSet<Any>).add(this)
        }
    }

    public override fun onCleared() {
        synchronized(RecordingDeletionConsent) {
            @Suppress("UNCHECKED_CAST")
            val hosts = RecordingDeletionConsent.renameHost.mutable as MutableSet<Any>
            // Only the removal that empties the set retires pending work; a host that was never
            // registered, or one that leaves others behind, changes nothing.
            if (!hosts.remove(this) || hosts.isNotEmpty()) {
                return
            }
            RecordingDeletionConsent.renameHost.revision += 1L
            val iterator = RecordingDeletionConsent.renames.entries.iterator()
            while (iterator.hasNext()) {
                val (token, work) = iterator.next()
                // Granted renames are left untouched and stay in the map.
                if (work.granted) {
                    continue
                }
                work.cancelled = true
                work.result.completeExceptionally(
                    recordingRenameConsentFailure(
                        work.proof,
                        RecordingRenameConsentRejection.HOST_RETIRED,
                        false,
                        null,
                    ),
                )
                val pending = RecordingDeletionConsent.pending
                // A rename leaves the map only when its token is not the palette token and its
                // pending entry held a non-null value; otherwise it stays, although cancelled.
                val removed = synchronized(pending) {
                    if (pending.palette as String? != token) {
                        @Suppress("UNCHECKED_CAST")
                        (pending.fontResolver as LinkedHashMap<String, Any?>).remove(token)
                    } else {
                        null
                    }
                }
                if (removed != null) {
                    iterator.remove()
                }
            }
            // The detach is launched on the consent scope, so it runs as its own coroutine rather
            // than within this call.
            val active = RecordingDeletionConsent.active
                ?.takeIf { review ->
                    val rename = review.request.rename
                    rename != null && rename.cancelled && !review.preparing
                }
            if (active != null) {
                RecordingDeletionConsent.scope.launch {
                    RecordingDeletionConsent.detachActive(
                        review = active,
                        result = false,
                        destroyed = false,
                    )
                }
            }
            // Signals once, after all cancellations and removals are done.
            RecordingDeletionConsent.signal()
        }
    }
}
