/*
 * Runs the waveform passes in order, reading each one on the given dispatcher and streaming it
 * back through a conflated channel, so the caller sees only the newest snapshot.
 * buildProgressiveWaveform keeps the coarse and detail arrays and their built counts across
 * passes. It reports the full state when each pass starts and on every snapshot. The reader checks
 * mayRead before opening the recording and again on every level.
 */
package app.garravan.reverb

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Passes before firstPass are skipped. For each later pass, onPassStarted runs, then a worker
 * fills a fresh channel while this coroutine relays its snapshots, so passes run one after another
 * and never overlap.
 */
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
            // The 280 ms wait before DETAIL happens only when the build began at COARSE; a build
            // that starts at DETAIL begins reading at once.
            delay(280L)
        }
        onPassStarted(pass)
        // CONFLATED keeps only the newest snapshot, so a slow onSnapshot skips intermediate
        // snapshots instead of blocking the reader.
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
            // If the relay loop is cancelled or throws, cancelling the worker and closing the
            // channel keeps the reader from outliving its pass.
            worker.cancel()
            results.close()
        }
    }
}

/** One step of an inline waveform build: the pass running and both level arrays so far. */
internal class InlineWaveformProgress(
    val pass: RangeWaveformPass,
    val coarse: FloatArray,
    val detail: FloatArray,
    val coarseCount: Int,
    val detailCount: Int,
)

/**
 * Builds the coarse and detail waveforms of recording from startPass on, reading on dispatcher
 * and handing every step to state. Reading stops as soon as mayRead answers false.
 */
internal suspend fun NativeRecordingInlinePlayerController.buildProgressiveWaveform(
    recording: RecordingEntity,
    startPass: RangeWaveformPass,
    dispatcher: CoroutineDispatcher,
    state: (InlineWaveformProgress) -> Unit,
    mayRead: () -> Boolean,
) = coroutineScope {
    /**
     * Both arrays start zero-filled at their pass's bucket count and are later replaced by
     * snapshot arrays rather than copied into.
     */
    var coarse = FloatArray(RangeWaveformPass.COARSE.bucketCount)
    var detail = FloatArray(RangeWaveformPass.DETAIL.bucketCount)
    var coarseCount = 0
    var detailCount = 0
    streamPasses(
        startPass,
        { pass -> state(InlineWaveformProgress(pass, coarse, detail, coarseCount, detailCount)) },
        dispatcher,
        { pass, snapshot ->
            if (pass == RangeWaveformPass.COARSE) {
                coarse = snapshot.values
                coarseCount = snapshot.builtCount
            } else {
                detail = snapshot.values
                detailCount = snapshot.builtCount
            }
            // Every step carries both arrays, so updates during the detail pass still include the
            // finished coarse levels.
            state(InlineWaveformProgress(pass, coarse, detail, coarseCount, detailCount))
        },
    ) { pass, results ->
        if (!mayRead()) return@streamPasses
        appContext.withRecordingWavChannelIdentityGuard(recording, RecordingReadCleanup.Propagate) { channel ->
            val accumulator = ProgressiveWaveformAccumulator(pass.bucketCount)
            // The level callback answers false when mayRead turns false or a send fails on a
            // closed channel; a null from publish means nothing is ready yet and counts as
            // success.
            pass.read(channel, RecordingReadCleanup.Propagate) { index: Int, level: Float ->
                mayRead() && (accumulator.publish(index, level)?.let { results.trySend(it).isSuccess } ?: true)
            }
            // Once reading returns, any snapshot the accumulator still holds is sent, and the
            // result of that send is ignored.
            accumulator.flush()?.let { results.trySend(it) }
        }
    }
}
