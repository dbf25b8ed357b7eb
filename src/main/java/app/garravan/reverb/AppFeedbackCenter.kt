/*
 * The process-wide queue of in-app feedback. Any thread may post a message; events holds the
 * messages not yet shown, oldest first, and a screen takes one with claim, which removes it so it
 * is shown once. Messages posted while no screen can show them wait until one can; the queue
 * keeps only the newest few.
 */
package app.garravan.reverb

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object AppFeedbackCenter {
    private const val MAX_PENDING = 8
    private val nextId = AtomicLong(1L)
    private val pending = MutableStateFlow<List<FeedbackEvent>>(emptyList())

    val events: StateFlow<List<FeedbackEvent>> get() = pending

    @JvmStatic
    fun post(message: String, tone: FeedbackTone) {
        val event = FeedbackEvent(nextId.getAndIncrement(), message, tone)
        pending.update { (it + event).takeLast(MAX_PENDING) }
    }

    /** Removes event from the queue and returns it, or null when it was already claimed. */
    @JvmStatic
    fun claim(event: FeedbackEvent): FeedbackEvent? {
        var claimed: FeedbackEvent? = null
        pending.update { current ->
            claimed = current.firstOrNull { it.id == event.id }
            if (claimed == null) current else current - claimed!!
        }
        return claimed
    }
}
