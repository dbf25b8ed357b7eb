/*
 * Gives milliseconds since boot, counting deep sleep, so clock changes do not shift it.
 */
package app.garravan.reverb

import android.os.SystemClock

private val ElapsedRealtimeSource: () -> Long = { SystemClock.elapsedRealtime() }
