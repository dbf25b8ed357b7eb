package app.garravan.reverb

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs [action] under the mutex only while [condition] still holds; otherwise returns false. */
internal suspend fun Mutex.withMoveAvailabilityAdmission(
    condition: () -> Boolean,
    action: suspend () -> Boolean,
): Boolean = withLock {
    // Evaluated after acquiring the lock, so a condition that changed while waiting is still
    // honoured.
    if (!condition()) return@withLock false
    action()
}
