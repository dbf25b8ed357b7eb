/*
 * Fills the revision's coarse and detail waveforms, reusing a stored waveform whose revision key
 * matches and otherwise building them progressively in passes. Build snapshots replace the arrays
 * as each pass reports. After a build that returns normally, the detail waveform is encoded and
 * stored, and callbacks are told when storing succeeds. waveformLoading ends false on every exit,
 * including cancellation, which is rethrown.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException

internal suspend fun NativeRecordingInlinePlayerController.Revision.runWaveformBuild(
    controller: NativeRecordingInlinePlayerController,
) {
    waveformMorphStarted = true
    val revisionKey = recordingWaveformRevision(recording)
    // Reuse the stored waveform when it was built for this exact recording revision.
    val cachedWaveform: FloatArray? =
        if (!revisionKey.isBlank() && recording.waveformRevision == revisionKey) {
            val bytes = decodeRecordingWaveformBytes(recording.waveformData)
            if (bytes == null) {
                null
            } else {
                // Each byte is read unsigned and scaled to 0..1, so 255 gives 1.0 and 128 about
                // 0.502.
                FloatArray(bytes.size) { index -> (bytes[index].toInt() and 0xff) / 255.0f }
            }
        } else {
            null
        }
    if (cachedWaveform != null) {
        detailWaveform = cachedWaveform
        detailBuiltCount = cachedWaveform.size
        // Coarse view: peak value of each of the 96 buckets of the detail waveform.
        val coarse = FloatArray(96)
        if (cachedWaveform.isNotEmpty()) {
            for (bucket in 0 until 96) {
                val start = cachedWaveform.size * bucket / 96
                // With 512 values, bucket 0 covers indices 0 to 4 and bucket 1 covers 5 to 9. With
                // 48 values, buckets 0 and 1 both read index 0, because end is at least start + 1
                // and capped at the size.
                val end = minOf(maxOf(start + 1, cachedWaveform.size * (bucket + 1) / 96), cachedWaveform.size)
                var peak = 0.0f
                for (index in start until end) {
                    peak = maxOf(peak, cachedWaveform[index])
                }
                coarse[bucket] = peak
            }
        }
        coarseWaveform = coarse
        coarseBuiltCount = coarseWaveform.size
        waveformPass = RangeWaveformPass.DETAIL
        waveformLoading = false
        return
    }
    // With no usable cache, the build starts from empty 96-point and 512-point arrays, and
    // snapshots must match these sizes to be accepted.
    coarseWaveform = FloatArray(96)
    detailWaveform = FloatArray(512)
    coarseBuiltCount = 0
    detailBuiltCount = 0
    waveformPass = RangeWaveformPass.COARSE
    waveformLoading =
        true
    try {
        buildProgressiveWaveform(
            onPassChanged = { pass ->
                waveformPass =
                    pass
            },
            onSnapshot = { pass, snapshot ->
                when (pass) {
                    RangeWaveformPass.COARSE -> if (snapshot.values.size == coarseWaveform.size) {
                        coarseWaveform =
                            snapshot.values
                        // Clamped so the built count never exceeds the array length.
                        coarseBuiltCount = snapshot.builtCount.coerceIn(0, coarseWaveform.size)
                    }

                    RangeWaveformPass.DETAIL -> if (snapshot.values.size == detailWaveform.size) {
                        detailWaveform =
                            snapshot.values
                        detailBuiltCount = snapshot.builtCount.coerceIn(0, detailWaveform.size)
                    }
                }
            },
        ) { pass, onPassSnapshot ->
            val appContext = controller.appContext
            val cleanup = RecordingReadCleanup(this::reportPlaybackCleanupFailure)
            buildRecordingWaveformPass(appContext, recording, cleanup, pass, onPassSnapshot)
        }
        val encoded = encodeRecordingWaveform(detailWaveform)
        if (!encoded.isBlank()) {
            val cached = RecordingRepository.cacheWaveform(controller.appContext, recording, encoded, revisionKey)
            if (cached) {
                controller.input.callbacks.onWaveformCached(
                    recording.copy(waveformData = encoded, waveformRevision = revisionKey),
                )
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the generic catch below.
        throw e
    } catch (e: Exception) {
        // A failed build keeps whatever part of the waveform was already drawn.
    } finally {
        waveformLoading = false
    }
}
