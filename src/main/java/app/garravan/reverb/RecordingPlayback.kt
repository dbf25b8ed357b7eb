/*
 * Coordinates recording playback between callers and a single bound RecordingPlaybackService,
 * exposing one StateFlow of playback state and a counter that moves whenever position observers
 * register or leave. play records a pending Start with a fresh token and launches the service with
 * that token in the intent. The service pushes state back through publish, which is ignored unless
 * it comes from the bound service. pause, stop and renamed act in turn on the pending start, the
 * owning service and the published state. A recording held idle without a prepared player is
 * updated directly through updateRetainedPosition, and starts, pauses and position changes revoke
 * scrub authorities.
 */
package app.garravan.reverb

import android.content.Context
import android.content.Intent
import java.util.IdentityHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RecordingPlayback {
    private val mutableState = MutableStateFlow(RecordingPlaybackState())
    /**
     * Counts changes rather than observers: it goes up by one on every add or remove, so
     * collectors see each change even when the number of observers is the same.
     */
    private val positionObserversImpl = MutableStateFlow(0L)
    val state: StateFlow<RecordingPlaybackState> = mutableState.asStateFlow()
    val positionObservers: StateFlow<Long> = positionObserversImpl.asStateFlow()
    internal val scrubAuthorities = RecordingReadCleanup()
    /**
     * Identity map, so owners are compared by reference and two equal objects stay separate
     * registrations.
     */
    internal val positionObserverHandles = IdentityHashMap<Any, Unit>()

    /**
     * A null positionMillis means no explicit start position was given.
     */
    private data class Start(val token: Long, val recording: RecordingEntity, val positionMillis: Int?)

    internal var service: RecordingPlaybackService? = null
    private var pending: Start? = null
    /**
     * Pre-incremented in start, so the first token is 1.
     */
    private var nextRequest = 0L
    internal var nextOwner = 0L

    // A prepared recording may be scrubbed only while the service owns it; an unprepared one only while idle.
    fun currentScrubKey(entity: RecordingEntity): RecordingScrubKey? {
        val current = state.value
        val live = current.matches(entity)
        val bound = service?.ownsRecording(entity) == true
        // Prepared state requires the bound service to own the recording and gives retainedIdle
        // false; unprepared state requires no owning service, not playing and no wanted playback,
        // giving retainedIdle true; a pending start or zero duration always yields null.
        return if (live && pending == null && current.durationMillis > 0 && if (current.prepared) bound else !bound && !current.playing && !current.wantsPlayback)
            RecordingScrubKey(current.generation, current.transportIntentRevision, !current.prepared)
        else null
    }

    fun observePosition(owner: Any, active: Boolean) {
        // Adding an owner that is already present, or removing an absent one, returns here, so the
        // counter is not bumped.
        if (positionObserverHandles.containsKey(owner) == active) return
        if (active) positionObserverHandles.put(owner, Unit) else positionObserverHandles.remove(owner)
        positionObserversImpl.value += 1
    }

    fun play(context: Context, entity: RecordingEntity, startPositionMillis: Int?): Boolean {
        val app = context.applicationContext
        synchronized(RecordingDeletionConsent) {
            // A recording with a pending deletion request is never started.
            if (RecordingDeletionConsent.pending.anyRequest { entity.matchesDeletedRecording(it) }) return false
        }
        val current = state.value.takeIf { it.matches(entity) }
        // An explicit start position wins; otherwise the published position is reused only when
        // the service does not already own this recording.
        val request = start(entity, startPositionMillis ?: current?.positionMillis?.takeIf { service?.ownsRecording(entity) != true })
        return try {
            val intent = Intent(app, RecordingPlaybackService::class.java).putExtra("playback_request", request.token)
            // A null result from startForegroundService is treated as a failure, like a thrown
            // exception.
            if (app.startForegroundService(intent) == null) throw IllegalStateException("Playback service start was rejected")
            true
        } catch (error: Exception) {
            // Cleared only if no newer start has replaced this request meanwhile.
            if (pending === request) pending = null
            reportPlaybackFailure(app, error)
            false
        }
    }

    fun pause(entity: RecordingEntity) {
        pending?.let { if (samePlaybackRecording(it.recording, entity)) pending = null }
        val recordingScrubKey = currentScrubKey(entity)
        // A retained idle recording has no player to pause, so only its position is republished
        // with a new revision.
        if (recordingScrubKey?.retainedIdle == true) { updateRetainedPosition(state.value.positionMillis); return }
        // The service is paused only when it holds this same recording.
        service?.takeIf { owner -> owner.recording?.let { samePlaybackRecording(it, entity) } == true }?.pauseCurrent()
    }
    fun pauseCurrent() {
        pending = null
        scrubAuthorities.revoke()
        // With no published recording the service is paused directly, and no scrub key is checked.
        val current = state.value.recording ?: run {
            service?.pauseCurrent()
            return
        }
        val recordingScrubKey = currentScrubKey(current)
        if (recordingScrubKey?.retainedIdle == true) updateRetainedPosition(state.value.positionMillis) else service?.pauseCurrent()
    }
    fun stop(entity: RecordingEntity) {
        pending?.let { if (samePlaybackRecording(it.recording, entity)) pending = null }
        service?.takeIf { owner -> owner.recording?.let { samePlaybackRecording(it, entity) } == true }?.finishPlayback(false)
        // When no service owns the recording but the published state still shows it, state is
        // reset while keeping its generation.
        if ((service == null || !service!!.ownsRecording(entity)) && state.value.matches(entity)) { scrubAuthorities.revoke(); mutableState.value = RecordingPlaybackState(generation = state.value.generation) }
    }
    /**
     * Position is clamped to 0..duration, e.g. 7000 with duration 5000 becomes 5000; the revision
     * bump makes keys built earlier unequal to the new ones.
     */
    fun updateRetainedPosition(positionMillis: Int) { scrubAuthorities.revoke(); val current = state.value; mutableState.value = current.copy(positionMillis = positionMillis.coerceIn(0, current.durationMillis), transportIntentRevision = current.transportIntentRevision + 1, playbackAnchor = null) }
    fun renamed(entity: RecordingEntity, recording: RecordingEntity) {
        pending = pending?.let { if (samePlaybackRecording(it.recording, entity)) it.copy(recording = recording) else it }
        service?.takeIf { !it.destroyed }?.let { owner ->
            try {
                // A prepared service or one with a source swaps the entity in place; otherwise
                // playback restarts at the current position and pauses again if playback was not
                // wanted.
                if (owner.recording?.let { samePlaybackRecording(it, entity) } == true) if (owner.prepared || owner.source != null) { owner.recording = recording; owner.publish(true) } else {
                    val shouldPlay = owner.ownership.wantsPlayback
                    owner.start(recording, owner.position, false)
                    if (!shouldPlay) owner.pauseCurrent()
                }
            } catch (error: Exception) {
                owner.fail(error)
            }
        }
        // Published state is updated as well, so observers see the new entity even with no
        // service.
        if (state.value.matches(entity)) mutableState.value = state.value.copy(recording = recording)
    }

    private fun start(entity: RecordingEntity, positionMillis: Int?): Start {
        // Any earlier pending start is replaced by this one.
        val request = ++nextRequest; val start = Start(request, entity, positionMillis); pending = start
        scrubAuthorities.revoke()
        return start
    }

    /**
     * Binds owner as the playback service and hands it the pending start whose token the service
     * was started with: the recording and the explicit start position. Null when a newer start, a
     * pause or a stop replaced that request meanwhile.
     */
    internal fun claim(owner: RecordingPlaybackService, token: Long): Pair<RecordingEntity, Int?>? {
        service = owner
        val start = pending?.takeIf { it.token == token } ?: return null
        pending = null
        return start.recording to start.positionMillis
    }

    internal fun publish(owner: RecordingPlaybackService, state: RecordingPlaybackState) {
        if (service !== owner) return
        // Only a prepared state with a recording yields a key; otherwise it is null, so any
        // existing grant is revoked.
        val authority = state.takeIf { it.prepared && it.recording != null }?.let { RecordingScrubKey(it.generation, it.transportIntentRevision, false) }
        // Scrub authority granted for an older key no longer applies.
        if ((scrubAuthorities.onFailure as RecordingScrubAuthority?)?.key != authority) scrubAuthorities.revoke()
        mutableState.value = state
    }
}
