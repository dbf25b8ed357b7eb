package app.garravan.reverb

import android.app.ActivityManager
import android.app.ApplicationExitInfo

/** Reads at most 32 recorded exits of the given process. */
fun historicalProcessExitReasons(
    manager: ActivityManager,
    packageName: String?,
    pid: Int,
): List<ApplicationExitInfo> = manager.getHistoricalProcessExitReasons(packageName, pid, 32)

/** The platform's lookup under the name its callers use. */
fun ActivityManager.historicalProcessExitReasons(packageName: String?, pid: Int, maxNum: Int): List<ApplicationExitInfo> =
    getHistoricalProcessExitReasons(packageName, pid, maxNum)
