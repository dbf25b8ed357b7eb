/*
 * A small shared state holder: a value (mutable) with a revision counter, guarded by the holder's
 * own monitor. Built without an id it holds the auto-start-after-restart choice as a state flow;
 * with id 6 it holds a pending confirmation time. As the duration of a live incident, revision is
 * its start time and mutable its end time, null while the incident is still ongoing.
 */
package app.garravan.reverb

import kotlinx.coroutines.flow.MutableStateFlow

class AutoStartPolicy(classId: Byte) {
    constructor() : this(0)

    @JvmField
    var mutable: Any? = when (classId.toInt()) {
        0 -> MutableStateFlow(AutoStartChoice(false, false, false, false, false))
        else -> null
    }

    @JvmField
    var revision = 0L

    val isOngoing: Boolean get() = mutable == null

    /** When the incident's history ends: its end time, or occurredAtMillis while ongoing. */
    fun historyEndAtMillis(occurredAtMillis: Long): Long = (mutable as? Long) ?: occurredAtMillis

    /** The stamp a resume was admitted under; it changes whenever the choice changes. */
    fun admission(): Long = synchronized(this) { revision }

    /** Marks the auto-start choice unknown after a write that could not be rolled back exactly. */
    fun markUnavailable() {
        synchronized(this) {
            @Suppress("UNCHECKED_CAST")
            val state = mutable as MutableStateFlow<AutoStartChoice>
            val current = state.value
            if (current.unavailable) return
            revision += 1L
            state.value = AutoStartChoice(current.loaded, current.enabled, current.saving, current.permissionPending, true)
        }
    }
}
