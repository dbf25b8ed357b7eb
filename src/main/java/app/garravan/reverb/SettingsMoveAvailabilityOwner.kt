/*
 * Tracks move availability for a target: scan computes it, publish reports it, and hide()
 * withdraws it and invalidates scans in flight via generation.
 */
package app.garravan.reverb

import kotlinx.coroutines.CoroutineScope

class SettingsMoveAvailabilityOwner(
    val scope: CoroutineScope,
    val scan: suspend (String) -> Boolean,
    val publish: (Boolean) -> Unit
) {
    @Volatile
    var active: Boolean = false

    @Volatile
    var closed: Boolean = false

    @Volatile
    var generation: Long = 0L

    var lastTarget: String? = null
    var lastRevision: Int = 0

    /**
     * The queue's gate is true only while the owner is both open and active.
     */
    val queue: LibraryRefreshQueue = LibraryRefreshQueue(scope) { !closed && active }

    fun hide() {
        active = false
        // Bumping the generation makes any scan still in flight drop its result.
        generation += 1L
        lastTarget = null
        lastRevision = 0
        queue.pending = null
        if (!closed) {
            publish(false)
        }
    }
}
