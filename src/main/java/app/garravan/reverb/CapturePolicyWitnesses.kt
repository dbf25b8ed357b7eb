/*
 * Tracks tri-state microphone-silencing observations (true silenced, false unsilenced, null
 * unknown) and turns them into queued dropout episodes, state-change callbacks and at most one
 * failure report. Observations arriving before activate are held provisionally and promoted when
 * activate runs. All state changes happen under lock, while every callback runs after the lock is
 * released, so a callback can safely call back in. After sealDropouts, close or the first failure,
 * further observations are ignored.
 */
package app.garravan.reverb

import android.os.SystemClock
import java.util.ArrayDeque

internal class CapturePolicyWitnesses(
    private val snapshot: () -> Boolean?,
    private val deliver: (Long) -> Unit,
    private val failed: (Exception) -> Unit,
    private val deliverUnsilenced: (Long) -> Unit,
    private val callbackStateChanged: () -> Unit,
    private val dropoutsAvailable: () -> Unit,
    private val witnessInvoker: (() -> Unit) -> Unit = { sample -> sample() },
) : CapturePolicySubscription {
    private val lock = Any()
    // Dropouts waiting for pollDropout, capped at 64 entries; reaching the cap records a failure
    // instead of dropping entries.
    private val pending = ArrayDeque<CapturePolicyDropout>()
    private val episode = RecordingReadCleanup()
    private var sequence: Long = 0L
    private var active = false
    private var closed = false
    private var dropoutsSealed = false
    private var callbackDropout: CapturePolicyDropout? = null
    // Written only under lock, but volatile so that a plain read sees the latest value.
    @Volatile
    private var callbackSilenced: Boolean? = null
    private var provisionalCallbackSilenced: Boolean? = null
    private var failure: Exception? = null
    private var positiveObserved = false
    private var failureDelivered = false

    // Runs once: a second call or a call after close returns at once. The provisional value is
    // promoted unless a failure is already recorded, then the invoker takes an initial snapshot
    // and any exception it throws goes to report.
    fun activate() {
        val delivered = synchronized(lock) {
            if (closed || active) return
            active = true
            val changed = failure == null && setCallbackSilenced(provisionalCallbackSilenced)
            provisionalCallbackSilenced = null
            changed
        }
        if (delivered) callbackStateChanged()
        publishDropouts()
        reportFailure()
        try {
            witnessInvoker(::sampleInitial)
        } catch (error: Exception) {
            report(error)
        }
    }

    private fun sampleInitial() {
        observe(snapshot(), SystemClock.elapsedRealtimeNanos(), SystemClock.elapsedRealtime())
    }

    // Does not clear active, but every delivery and poll checks closed, so nothing is handed out
    // afterwards.
    override fun close() {
        synchronized(lock) {
            closed = true
            pending.clear()
            // -1 marks a dropout whose end time is unknown.
            finishDropout(-1L)
            provisionalCallbackSilenced = null
            callbackSilenced = null
        }
    }

    // Returns whether a dropout was open, which callers use to decide whether to publish.
    private fun finishDropout(endedAtMillis: Long): Boolean {
        val current = callbackDropout ?: return false
        current.endedAtElapsedMillis = endedAtMillis
        callbackDropout = null
        return true
    }

    // Example: with an empty queue, true at millis 100 opens a dropout and publishes it; a
    // repeated true does nothing; false at 250 ends it at 250. A null ends an open dropout at -1
    // but leaves the last non-null value in place, so true, null, true opens no second dropout.
    fun observe(observed: Boolean?, elapsedRealtimeNanos: Long, elapsedRealtimeMillis: Long) {
        val start = synchronized(lock) {
            if (closed || dropoutsSealed || failure != null) return
            val changed = if (active) setCallbackSilenced(observed) else {
                provisionalCallbackSilenced = observed
                false
            }
            val delivered = if (observed == null) false else {
                sequence += 1
                active && !observed
            }
            val episodeChanged = observeEpisode(observed)
            val dropoutsChanged = if (episodeChanged) {
                // The full-queue check comes before adding, so the 65th unpolled episode becomes a
                // failure.
                if (pending.size == 64) {
                    failure = IllegalStateException("Microphone policy observation queue exhausted")
                    setCallbackSilenced(null)
                } else {
                    callbackDropout = CapturePolicyDropout(System.currentTimeMillis(), elapsedRealtimeMillis).also(pending::addLast)
                }
                true
            } else if (observed != true) finishDropout(if (observed == false) elapsedRealtimeMillis else -1L) else false
            // The lock result carries three flags: state changed, unsilenced delivery due,
            // dropouts to publish.
            Triple(changed, delivered, active && dropoutsChanged)
        }
        if (start.first) callbackStateChanged()
        if (start.third) publishDropouts()
        reportFailure()
        // Fires on every false observation while active, not only when the state changes.
        if (start.second) try {
            deliverUnsilenced(elapsedRealtimeNanos)
        } catch (error: Exception) {
            report(error)
        }
    }

    // A new episode starts when silencing is observed while the previous observation was not silenced.
    private fun observeEpisode(observed: Boolean?): Boolean {
        val start = if (observed == null) false else {
            val started = observed && episode.onFailure != true
            episode.onFailure = observed
            started
        }
        if (start) positiveObserved = true
        return start
    }

    // Returns null before activation and after close, even if entries are queued.
    fun pollDropout(): CapturePolicyDropout? = synchronized(lock) {
        if (active && !closed) pending.pollFirst() else null
    }

    private fun publishDropouts() {
        try {
            dropoutsAvailable()
        } catch (error: Exception) {
            report(error)
        }
    }

    // Only the first error is kept, and any open dropout ends with an unknown time.
    fun report(error: Exception) {
        val changed = synchronized(lock) {
            if (failure == null) failure = error
            finishDropout(-1L)
            setCallbackSilenced(null)
        }
        if (changed) callbackStateChanged()
        reportFailure()
    }

    // Delivers at most once and only while active and not closed; exceptions thrown by the failure
    // callback are swallowed.
    private fun reportFailure() {
        val delivered = synchronized(lock) {
            if (closed || !active || failureDelivered) return@synchronized null
            val error = failure ?: return@synchronized null
            failureDelivered = true
            error
        }
        if (delivered != null) runCatching { failed(delivered) }
    }

    // Asks for the clock only when a dropout is open.
    fun sealDropouts(nowMillis: () -> Long) {
        synchronized(lock) {
            dropoutsSealed = true
            if (callbackDropout != null) finishDropout(nowMillis())
            setCallbackSilenced(null)
        }
    }

    private fun setCallbackSilenced(value: Boolean?): Boolean {
        if (callbackSilenced == value) return false
        callbackSilenced = value
        return true
    }

}
