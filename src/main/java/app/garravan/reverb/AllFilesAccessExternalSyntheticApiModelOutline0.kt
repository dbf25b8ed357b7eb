/*
 * Thin wrappers over three platform calls: reading at most 32 recent process exit records for a
 * package and pid, and clearing a window's fit-insets types and sides.
 */
package app.garravan.reverb

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.view.WindowManager

internal object AllFilesAccessExternalSyntheticApiModelOutline0 {
    fun historicalProcessExitReasons(manager: ActivityManager, packageName: String?, pid: Int): List<ApplicationExitInfo> =
        manager.getHistoricalProcessExitReasons(packageName, pid, 32)

    fun clearFitInsetsTypes(params: WindowManager.LayoutParams) {
        params.setFitInsetsTypes(0)
    }

    fun clearFitInsetsSides(params: WindowManager.LayoutParams) {
        params.setFitInsetsSides(0)
    }
}
