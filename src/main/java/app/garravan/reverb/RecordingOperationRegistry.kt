/*
 * The process-wide registry of recordings being changed (renamed, deleted, trimmed, published by a
 * save): one operation per recording id at a time, each under a fresh generation, with the ids now
 * busy as a state flow. RecordingOperationRegistryKt builds the single instance and sets its fields.
 */
@file:JvmName("RecordingOperationRegistries")

package app.garravan.reverb

import java.util.LinkedHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RecordingOperationRegistry {
    lateinit var lock: Any
    lateinit var mutableActiveIds: MutableStateFlow<Set<String>>
    lateinit var activeGenerations: LinkedHashMap<String, Long>
    lateinit var activeIds: StateFlow<Set<String>>
    private var lastGeneration = 0L

    /** A token for id, or null while another operation holds it. */
    internal fun tryBegin(id: String): RecordingOperationToken? = synchronized(lock) {
        if (id in activeGenerations) return null
        val generation = ++lastGeneration
        activeGenerations[id] = generation
        mutableActiveIds.value = activeGenerations.keys.toSet()
        RecordingOperationToken(generation, id)
    }

    /** Ends token's operation; a token that no longer holds its id changes nothing. */
    internal fun finish(token: RecordingOperationToken) {
        synchronized(lock) {
            if (activeGenerations[token.recordingId] != token.generation) return
            activeGenerations.remove(token.recordingId)
            mutableActiveIds.value = activeGenerations.keys.toSet()
        }
    }

    fun isActive(id: String): Boolean = synchronized(lock) { id in activeGenerations }
}

/** The one registry of this process. */
val recordingMutations: RecordingOperationRegistry get() = RecordingOperationRegistryKt.recordingMutations
