/*
 * Runs each waveform pass in turn. Decoding happens on the IO dispatcher while the calling
 * coroutine receives snapshots through a conflated channel, so it sees only the newest one. A pass
 * finishes, and the next begins, only when its channel closes.
 */
package app.garravan.reverb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runProgressiveWaveformPasses(
    onPassStarted: (RangeWaveformPass) -> Unit,
    onSnapshot: (RangeWaveformPass, ProgressiveWaveformSnapshot) -> Unit,
    readPass: (
        pass: RangeWaveformPass,
        publish: (index: Int, value: Float) -> Boolean,
    ) -> Unit,
) {
    RangeWaveformPass.entries.forEach { pass ->
        if (pass == RangeWaveformPass.DETAIL) delay(280)
        onPassStarted(pass)
        val latestSnapshots = Channel<ProgressiveWaveformSnapshot>(Channel.CONFLATED)
        val decoder = launch(Dispatchers.IO) {
            val accumulator = ProgressiveWaveformAccumulator(pass.bucketCount)
            try {
                readPass(pass) { bucketIndex, level ->
                    val snapshot = accumulator.publish(bucketIndex, level)
                    // A null snapshot means nothing new, so reading goes on; otherwise the
                    // callback reports whether the send succeeded, which on a conflated channel
                    // fails only after closing.
                    if (snapshot == null) true else latestSnapshots.trySend(snapshot).isSuccess
                }
                // Sends whatever the accumulator still holds once reading ends.
                accumulator.flush()?.let(latestSnapshots::trySend)
            } finally {
                latestSnapshots.close()
            }
        }
        try {
            for (snapshot in latestSnapshots) {
                onSnapshot(pass, snapshot)
            }
        } finally {
            // Runs when onSnapshot throws or the caller is cancelled, so the decoder stops too.
            decoder.cancel()
            latestSnapshots.close()
        }
    }
}
