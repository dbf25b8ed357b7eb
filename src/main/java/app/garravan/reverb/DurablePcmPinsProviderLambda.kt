/*
 * Produces a value with no argument, from a branch fixed by classId. Most ids return Unit. The
 * others load the native reverb_file_move library, build a windowed sinc table, record this
 * process's id and start time, reschedule playback progress, read the cached tile snapshot or
 * create a scheduled executor. Nothing is cached here, so the table and the executor are built
 * anew on each call.
 */
package app.garravan.reverb

import android.os.Process
import android.os.SystemClock
import java.util.IdentityHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

/** Argument-free lambdas, selected by [classId]. */
class DurablePcmPinsProviderLambda(val classId: Byte) : () -> Any? {
    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> Unit
        // Returns null when loading succeeds and the caught error otherwise; id 27 loads the same
        // library but reports a Boolean.
        1 -> {
            try {
                System.loadLibrary("reverb_file_move")
                null
            } catch (e: LinkageError) {
                e
            } catch (e: SecurityException) {
                e
            }
        }
        2 -> Unit
        3 -> Unit
        4 -> emptyList<Any?>()
        5 -> Unit
        6 -> Unit
        7 -> Unit
        8 -> Unit
        9 -> Unit
        10 -> Unit
        11 -> {
            // Blackman-windowed sinc table: 1024 steps per zero crossing, 32 crossings.
            val table = FloatArray(32769)
            for (i in 0 until 32769) {
                val x = i / 1024.0
                // Index 0 is set to 1 because sin(x)/x is 0/0 there. Every multiple of 1024 falls
                // on a sine zero, and the last index, at x = 32, also zeroes the window: 0.42 -
                // 0.5 + 0.08 = 0.
                table[i] = if (i == 0) {
                    1.0f
                } else {
                    val phase = Math.PI * x
                    val window = Math.cos(phase / 32.0) * 0.5 + 0.42
                    val blackman = Math.cos(x * (2.0 * Math.PI) / 32.0) * 0.08 + window
                    (Math.sin(phase) / phase * blackman).toFloat()
                }
            }
            table
        }
        12 -> true
        13 -> Unit
        14 -> {
            val pid = Process.myPid()
            // Uptime is in milliseconds since process start on the boot clock; with a wall time of
            // 10000 and an uptime of 3000, the start is 7000.
            val uptime = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
            // Wall-clock start of this process, or -1 when the uptime is inconsistent.
            var startedAt: Long
            if (uptime < 0L) {
                startedAt = -1L
            } else {
                startedAt = System.currentTimeMillis() - uptime
                // Clamping to 1 keeps a computed time positive and distinct from -1.
                if (startedAt < 1L) {
                    startedAt = 1L
                }
            }
            AppProcessMarker(pid, startedAt)
        }
        15 -> Unit
        16 -> Unit
        17 -> Unit
        18 -> {
            val service = RecordingPlayback.service
            if (service != null) {
                val main = service.main
                val progress = service.progress
                // Any queued progress callback is removed first, so it is queued at most once, and
                // only while playing with observers present.
                main.removeCallbacks(progress)
                if (service.playing &&
                    RecordingPlayback.positionObserverHandles.isNotEmpty()
                ) {
                    main.post(progress)
                }
            }
            Unit
        }
        19 -> RecordingQuickTileStateCache.cachedSnapshot ?: failClosedRecordingTileSnapshot(null)
        20 -> Unit
        21 -> Unit
        22 -> {
            val executor = ScheduledThreadPoolExecutor(1, ReverbServiceThreadFactory(9))
            // Cancelled tasks leave the executor's queue at once instead of waiting out their
            // delay.
            executor.removeOnCancelPolicy = true
            executor
        }
        23 -> Unit
        24 -> Unit
        25 -> ReverbService.BufferSlot.LOOPING
        26 -> Unit
        27 -> {
            try {
                System.loadLibrary("reverb_file_move")
                true
            } catch (_: LinkageError) {
                false
            } catch (_: SecurityException) {
                false
            }
        }
        28 -> Unit
        else -> Unit
    }
}
