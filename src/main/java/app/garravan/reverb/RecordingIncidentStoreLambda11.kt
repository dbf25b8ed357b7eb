package app.garravan.reverb

import android.os.Process
import android.os.SystemClock

/** Marker of the running process; the start time is -1 when it lies after the current clock reading. */
internal val currentAppProcessMarker: () -> AppProcessMarker = {
    val pid = Process.myPid()
    val uptimeMillis = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
    val startedAtMillis =
        if (uptimeMillis < 0L) {
            -1L
        } else {
            (System.currentTimeMillis() - uptimeMillis).coerceAtLeast(1L)
        }
    AppProcessMarker(pid, startedAtMillis)
}
