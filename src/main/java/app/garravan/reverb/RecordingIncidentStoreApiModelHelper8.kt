package app.garravan.reverb

import android.app.ActivityManager
import android.app.ApplicationExitInfo

/** Reads at most 32 recorded exits of the given process. */
fun historicalProcessExitReasons(
    manager: ActivityManager,
    packageName: String?,
    pid: Int,
): List<ApplicationExitInfo> = manager.getHistoricalProcessExitReasons(packageName, pid, 32)
