/*
 * Looks up the process-exit record for a pending exit. It asks ActivityManager for this package's
 * exits for marker.pid, where 0 means no count limit. It keeps entries whose pid equals
 * exit.marker.pid and whose timestamp falls within the inclusive range from
 * exit.marker.processStartedAtMillis to exit.endedByMillis, and returns the earliest one. It
 * returns null if there is no ActivityManager or no entry matches.
 */
package app.garravan.reverb

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context

internal class AppProcessExitLookup(
    private val context: Context,
    private val marker: AppProcessMarker,
    private val exit: PendingAppProcessExit,
) : () -> ApplicationExitInfo? {
    override fun invoke(): ApplicationExitInfo? {
        val activityManager = context.getSystemService(ActivityManager::class.java) ?: return null
        return activityManager.historicalProcessExitReasons(
            context.packageName,
            marker.pid,
            0,
        )?.asSequence()
            ?.filter { candidate ->
                candidate.pid == exit.marker.pid &&
                    candidate.timestamp >= exit.marker.processStartedAtMillis &&
                    candidate.timestamp <= exit.endedByMillis
            }
            ?.minByOrNull(ApplicationExitInfo::getTimestamp)
    }
}
