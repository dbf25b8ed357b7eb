/*
 * Runs one availability scan and publishes its outcome only while the owner is open, active and
 * still on the submitting generation.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun SettingsMoveAvailabilityOwner.publishMoveAvailability(
    submitted: Long,
    target: String
) {
    // The scan runs to completion; a stale result is dropped by the generation check below.
    val canMove = try {
        withContext(NonCancellable) {
            scan(target)
        }
    } catch (error: CancellationException) {
        // Cancellation propagates instead of being reported as false.
        throw error
    } catch (error: Exception) {
        // Failure reports false; after hide() raises generation from 3 to 4, a scan submitted at 3
        // publishes nothing.
        if (!closed && active && scope.isActive && generation == submitted) {
            publish(false)
        }
        return
    }
    if (!closed && active && scope.isActive && generation == submitted) {
        publish(canMove)
    }
}
