package app.garravan.reverb

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.streamPasses(
    firstPass: RangeWaveformPass,
    onPassStarted: (RangeWaveformPass) -> Unit,
    ioDispatcher: CoroutineDispatcher,
    onSnapshot: (RangeWaveformPass, ProgressiveWaveformSnapshot) -> Unit,
    readPass: (RangeWaveformPass, Channel<ProgressiveWaveformSnapshot>) -> Unit,
) {
    RangeWaveformPass.entries.forEach { pass ->
        if (pass.ordinal < firstPass.ordinal) return@forEach
        if (pass == RangeWaveformPass.DETAIL && firstPass == RangeWaveformPass.COARSE) {
            delay(280L)
        }
        onPassStarted(pass)
        val results = Channel<ProgressiveWaveformSnapshot>(Channel.CONFLATED)
        // The reader closes the channel when the pass is done, which ends the loop below.
        val worker = launch(ioDispatcher) {
            try {
                readPass(pass, results)
            } finally {
                results.close()
            }
        }
        try {
            for (snapshot in results) {
                onSnapshot(pass, snapshot)
            }
        } finally {
            worker.cancel()
            results.close()
        }
    }
}
