/*
 * Process-wide record of preview tracks that are being retired. Each retiring track holds a ticket
 * until its owner reports it QUIET (paused and flushed, or released) or UNSAFE (it could be
 * neither); awaitQuiet suspends until no ticket is left retiring, so a new capture or playback
 * does not start over a preview that is still sounding.
 */
package app.garravan.reverb

import kotlinx.coroutines.CompletableDeferred

class PreviewQuietCoordinator {
    enum class Status { RETIRING, QUIET, UNSAFE }

    class Ticket(val id: Long) {
        @Volatile
        var status: Status = Status.RETIRING
    }

    @JvmField val lock = Any()
    @JvmField var nextId = 0L
    /** Tickets still retiring, by id; PreviewTrackQuietOwner.retire adds them under lock. */
    @JvmField val retiring: MutableMap<Long, Ticket> = LinkedHashMap()
    private val waiters = ArrayList<CompletableDeferred<Unit>>()

    /** Settles a retiring ticket; a settled ticket keeps its first outcome. */
    fun transition(ticket: Ticket, status: Status) {
        val woken = synchronized(lock) {
            if (ticket.status != Status.RETIRING || status == Status.RETIRING) return
            ticket.status = status
            retiring.remove(ticket.id)
            if (retiring.isNotEmpty()) return
            waiters.toList().also { waiters.clear() }
        }
        woken.forEach { it.complete(Unit) }
    }

    suspend fun awaitQuiet() {
        val waiter = synchronized(lock) {
            if (retiring.isEmpty()) return
            CompletableDeferred<Unit>().also { waiters += it }
        }
        waiter.await()
    }
}
