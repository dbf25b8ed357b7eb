/*
 * Runs a silence calibration and turns its final sample state into per-frequency silence
 * thresholds. calibrateSilence creates the owner, reports progress and starts it, then waits on
 * the request's state flow until a terminal state or the deadline. The wait is re-armed whenever
 * the request's deadline value changes. Cancelled, too-short and error states become exceptions,
 * and the owner is cancelled and released on both the success and failure paths.
 * silenceCalibrationResult checks the 96 peaks, rejects loud input, and takes each curve
 * frequency's loudest bin across its neighbours' span.
 */
package app.garravan.reverb

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt

internal suspend fun calibrateSilence(
    createOwner: () -> SilenceSampleOwner,
    onProgress: (SilenceSampleState) -> Unit,
): SilenceCalibrationResult {
    fun timeoutOrTerminal(request: SilenceSampleRequest): SilenceSampleState {
        // Re-reads the state so that a terminal state arriving as the wait expires wins over a
        // timeout.
        val terminal = request.state.value.takeIf {
            it.complete || it.cancelled || it.error != null
        }
        return terminal ?: run {
            if (request.captureTimingUnavailable()) {
                throw IOException("Microphone timing is unavailable. Try again.")
            }
            throw SilenceCalibrationTimedOut()
        }
    }

    val owner = createOwner()
    val request = owner.request
    val result = try {
        // Because this is null, each wait ends two seconds after the request's current deadline.
        val deadlineNanos: Long? = null
        onProgress(request.state.value)
        owner.start()
        var state: SilenceSampleState
        while (true) {
            val current = request.state.value
            if (current.complete || current.cancelled || current.error != null) {
                onProgress(current)
                state = current
                break
            }
            val currentDeadline = request.deadlineNanos.value
            val remaining = (deadlineNanos ?: (currentDeadline + 2_000_000_000L)) - System.nanoTime()
            // Rounds nanoseconds up to whole milliseconds, e.g. 1_500_000 ns gives 2 ms; a passed
            // deadline gives 0 and is treated at once as a timeout.
            val timeoutMillis = remaining.takeIf { it > 0 }
                ?.let { (it + 999_999) / 1_000_000 }
                ?: 0L
            if (timeoutMillis == 0L) {
                state = timeoutOrTerminal(request)
                break
            }
            // The flow stops on a terminal state or when the deadline differs from the captured
            // one, and onEach reports every state seen while waiting.
            val terminal = withTimeoutOrNull(timeoutMillis) {
                request.state
                    .onEach(onProgress)
                    .combine(request.deadlineNanos) { sampleState, updatedDeadline ->
                        sampleState to updatedDeadline
                    }
                    .first { (gateState, updatedDeadline) ->
                        gateState.complete ||
                            gateState.cancelled ||
                            gateState.error != null ||
                            updatedDeadline != currentDeadline
                    }
            }
            if (terminal == null) {
                state = timeoutOrTerminal(request)
                break
            }
            // A non-terminal pair means the deadline moved, so the loop recomputes the timeout
            // from the new value.
            if (
                terminal.first.complete ||
                terminal.first.cancelled ||
                terminal.first.error != null
            ) {
                state = terminal.first
                break
            }
        }
        // Cancellation is checked before too-short and error, so it takes precedence when several
        // apply.
        if (state.cancelled) throw CancellationException("Calibration cancelled")
        if (state.tooShort) throw SilenceCalibrationTooShort()
        state.error?.let { error -> throw IOException(error) }
        silenceCalibrationResult(state)
    } catch (failure: Throwable) {
        // Also runs when start or onProgress throws, so the owner is not left running.
        try {
            owner.request.cancel()
            owner.release()
        } catch (cleanupFailure: Throwable) {
            // A primary setup/progress/terminal exception outranks cleanup,
            // while a different release failure remains observable.
            if (cleanupFailure !== failure) {
                failure.addSuppressed(cleanupFailure)
            }
        }
        throw failure
    }
    // These calls sit outside the try, so a failure here propagates without the catch's cleanup.
    owner.request.cancel()
    owner.release()
    return result
}

internal fun silenceCalibrationResult(
    state: SilenceSampleState,
): SilenceCalibrationResult {
    require(
        state.complete &&
            !state.cancelled &&
            !state.tooShort &&
            state.error == null &&
            state.progress == 1.0f,
    )
    require(state.sampleRate in 7_000..192_000)
    val peaks = state.peaks
    require(peaks.size == 96)
    require(peaks.all { kotlin.math.abs(it) <= Float.MAX_VALUE })
    // Any reference peak above -18 dB means the room was not quiet enough.
    if (peaks.any { it > -18f }) {
        throw SilenceCalibrationTooLoud()
    }
    // For example, 44100 Hz caps at 20000 and 16000 Hz gives 8000.
    val nyquist = minOf(20_000, state.sampleRate / 2)
    val frequencies = silenceCurveFrequencies
    require(peaks.size == 96)
    require(peaks.all { kotlin.math.abs(it) <= Float.MAX_VALUE })
    require(nyquist in 20..20_000)
    val points = frequencies.mapIndexed { index, frequency ->
        val lower = frequencies[(index - 1).coerceAtLeast(0)]
        val upper = frequencies[(index + 1).coerceAtMost(frequencies.lastIndex)]
        // Bins cover the range from the previous to the next curve frequency, mapped onto indices
        // 0..95, with the upper end clamped to Nyquist.
        val firstBin = kotlin.math.floor(
            silenceFrequencyFraction(lower) * (peaks.size - 1),
        ).toInt()
        val lastBin = kotlin.math.ceil(
            silenceFrequencyFraction(upper.coerceAtMost(nyquist)) *
                (peaks.size - 1),
        ).toInt()
        // When the lower neighbour is above Nyquist or the range is empty, -56 dB is used, which
        // becomes a -50 dB threshold.
        val binPeak = if (lower <= nyquist && firstBin <= lastBin) {
            (firstBin..lastBin).maxOf { peaks[it] }
        } else {
            -56f
        }
        // The threshold is the peak plus a 6 dB margin, rounded and clamped to -96..-6; for
        // example, -30.4 becomes -24.
        SilencePoint(
            frequencyHz = frequency,
            silenceDb = (
                binPeak +
                    6f
                ).roundToInt().coerceIn(
                    -96,
                    -6,
                ),
        )
    }
    return SilenceCalibrationResult(
        points = points,
        sampleRate = state.sampleRate,
        referencePeaksDb = peaks.toList(),
    )
}
