/*
 * Keeps an export range's start and end inside the track, strictly ordered and apart by a minimum
 * gap, and turns fine-tune gestures into timeline rates. Both adjustRangeEditTarget and
 * restoreRememberedRangeExport clamp their inputs first, then pass the result through
 * ensurePositiveRangeSelection to repair a collapsed range. constructRangeWaveform reports build
 * failures and always releases the shared buffer.
 */
package app.garravan.reverb

import garravan.ui.components.waveform.ProgressiveWaveformData
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.cosh
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.tanh
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import garravan.ui.reverb.RangeEditTarget

internal fun ensurePositiveRangeSelection(
    values: RangeEditValues,
    durationSeconds: Float,
    minimumDurationSeconds: Float,
    preferEnd: Boolean,
): RangeEditValues {
    val start = values.startSeconds
    val end = values.endSeconds
    // Ordered, non-finite or empty-track inputs come back untouched; only a range with start >=
    // end is repaired.
    if (durationSeconds <= 0f || !start.isFinite() || !end.isFinite() || start < end) {
        return values
    }
    return when {
        // Keeps end and moves start back by the minimum, clamped to 0; if that leaves start at
        // end, start drops one float step below end.
        preferEnd && end > 0f || start >= durationSeconds -> RangeEditValues(
            (end - minimumDurationSeconds).coerceAtLeast(0f)
                .takeIf { it < end } ?: end.oneULpBelow(),
            end,
        )
        else -> {
            // With start 3, end 3, duration 10 and minimum 0.5, the result is 3 to 3.5; a zero
            // minimum falls back to one float step above start.
            val minimumEnd = (start + minimumDurationSeconds).coerceAtMost(durationSeconds)
            RangeEditValues(
                start,
                minimumEnd.takeIf { it > start } ?: start.oneULpAbove(),
            )
        }
    }
}

internal fun rangeExportSelectionWithinLimit(
    startSeconds: Double,
    endSeconds: Double,
): Boolean {
    return startSeconds.isFinite() &&
        endSeconds.isFinite() &&
        startSeconds > 0.0 &&
        endSeconds >= 0.0 &&
        startSeconds <= endSeconds
}

internal fun rangeFineTuneConstrainedY(
    y: Float,
    precision: Float,
): Float {
    // stretch grows as precision leaves 0, which lowers reach and flattens the curve, so the
    // output stays below ±reach; at precision 0 and y 0.5 it is about 0.72·tanh(0.589) ≈ 0.38.
    val stretch = cosh(abs(precision.coerceIn(-1f, 1f)) * 1.65f)
    // The vertical reach shrinks as the precision axis moves away from the centre.
    val reach = 0.72f / stretch.pow(0.28f)
    return reach * tanh(y / (1.18f * reach * stretch.pow(0.72f)))
}

internal fun rangeFineTuneShuttleRate(
    y: Float,
    precision: Float,
    durationSeconds: Float,
): Float {
    val duration = durationSeconds.finiteOrNull()?.coerceAtLeast(0f) ?: 0f
    if (duration <= 0f) {
        return 0f
    }
    // The timeline rate is scaled by track length, so a 60 s track with y 1 and precision 0 gives
    // about 3.57.
    return rangeFineTuneTimelineRate((y * 1.6129032f).coerceIn(-1f, 1f), precision) * duration
}

internal fun rangeFineTuneTimelineRate(
    y: Float,
    precision: Float,
): Float {
    val clamped = y.coerceIn(-1f, 1f)
    val magnitude = abs(clamped)
    // Tiny deflections around the centre count as no movement.
    if (magnitude <= 0.002f) {
        return 0f
    }
    // speed stays near 2e-5 for small t and reaches 0.05942 at t = 1, so most of the deflection
    // moves slowly and only the last part ramps steeply.
    val t = ((magnitude - 0.002f) / 0.998f).coerceIn(0f, 1f)
    val gentle = t.pow(3) * 0.004f + (0.0004f * t + 2e-5f)
    val speed = t.pow(7) * 0.055f + gentle
    val fineness = precision.coerceIn(-1f, 1f)
    // Negative precision multiplies speed by 1 up to 6 at -1; positive precision divides it down
    // to 0.018 at +1; both sides give 1 at 0.
    val scale =
        if (fineness <= 0f) {
            (-fineness).pow(1.45f) * 5f + 1f
        } else {
            (1f - fineness).pow(3.1f) * 0.982f + 0.018f
        }
    return sign(clamped) * speed * scale
}

internal fun rangeSelectionDurationExactSeconds(
    startSeconds: Float,
    endSeconds: Float,
): Double {
    if (!startSeconds.isFinite() || !endSeconds.isFinite()) {
        return 0.0
    }
    // Subtracting in double keeps float rounding out of the span; an inverted range counts as 0.
    return (endSeconds.toDouble() - startSeconds).coerceAtLeast(0.0)
}

internal fun rangeTimelineDurationSeconds(durationSeconds: Float): Float =
    durationSeconds.takeIf { it.isFinite() && it > 0f } ?: 0.05f

internal fun restoreRememberedRangeExport(
    durationSeconds: Float,
    remembered: RememberedRangeExport?,
): RestoredRangeExport {
    val duration = durationSeconds.finiteOrNull()?.coerceAtLeast(0f) ?: 0f
    if (duration <= 0f || remembered == null) {
        return RestoredRangeExport(0f, duration)
    }
    val selectionLengthMillis = remembered.selectionLengthMillis
    val endOffsetMillis = remembered.endOffsetMillis
    if (selectionLengthMillis <= 0L || endOffsetMillis < 0L) {
        return RestoredRangeExport(0f, duration)
    }
    val length = selectionLengthMillis / 1_000.0
    val durationDouble = duration.toDouble()
    if (length >= durationDouble) {
        return RestoredRangeExport(0f, duration)
    }
    // The selection is placed by its distance from the track end: duration 10, length 2000 ms and
    // offset 1000 ms give 7 to 9, while an offset of 9000 ms is clamped to 8 s, giving 0 to 2.
    val endOffset = (endOffsetMillis / 1_000.0).coerceIn(0.0, durationDouble - length)
    val end = durationDouble - endOffset
    val start = (end - length).coerceAtLeast(0.0)
    val restored = ensurePositiveRangeSelection(
        RangeEditValues(start.toFloat(), end.toFloat()),
        duration,
        length.toFloat(),
        preferEnd = true,
    )
    return RestoredRangeExport(restored.startSeconds, restored.endSeconds)
}

internal fun editTargetValue(
    values: RangeEditValues,
    target: RangeEditTarget,
): Float =
    when (target) {
        RangeEditTarget.START -> values.startSeconds
        RangeEditTarget.END -> values.endSeconds
    }

internal fun adjustRangeEditTarget(
    values: RangeEditValues,
    target: RangeEditTarget,
    newValue: Float,
    durationSeconds: Float,
    minimumGapSeconds: Float = 0.05f,
): RangeEditUpdate {
    // Capping gap at the track length keeps the clamp ranges below from inverting; the old values
    // are normalised into order with at least gap between them before the edit.
    val duration = durationSeconds.finiteOrNull()?.coerceAtLeast(0f) ?: 0f
    var gap = minimumGapSeconds
    if (gap > duration) {
        gap = duration
    }
    var start = values.startSeconds.coerceIn(0f, duration)
    var end = values.endSeconds.coerceIn(start, duration)
    if (end - start < gap) {
        end = (start + gap).coerceAtMost(duration)
        start = (end - gap).coerceAtLeast(0f)
    }

    when (target) {
        // Start moving toward end pushes end forward: with values 2 to 5 in a 10 s track, moving
        // start to 9.99 gives 9.95 to 10.
        RangeEditTarget.START -> {
            val maximumStart = (duration - gap).coerceAtLeast(0f)
            start = newValue.coerceIn(0f, maximumStart)
            if (start > end - gap) {
                    end = (start + gap).coerceAtMost(duration)
            }
        }
        // End may go no lower than gap and drags start back to end - gap when too close.
        RangeEditTarget.END -> {
            val minimumEnd = gap.coerceAtMost(duration)
            end = newValue.coerceIn(minimumEnd, duration)
            if (end < start + gap) {
                start = (end - gap).coerceAtLeast(0f)
            }
        }
    }

    return RangeEditUpdate(
        ensurePositiveRangeSelection(
            values = RangeEditValues(start, end),
            durationSeconds = duration,
            minimumDurationSeconds = gap,
            preferEnd = target == RangeEditTarget.END,
        ),
    )
}

private fun Float.finiteOrNull(): Float? = takeIf { it.isFinite() }

/**
 * Stepping one float value keeps a range strictly ordered even when the minimum length is zero.
 */
private fun Float.oneULpBelow(): Float =
    Math.nextDown(this)

private fun Float.oneULpAbove(): Float =
    Math.nextUp(this)

internal suspend fun constructRangeWaveform(
    construct: suspend () -> ProgressiveWaveformData,
    reportFailure: (Exception) -> Unit,
    cleanupSharedBuffer: () -> Unit,
) {
    try {
        construct()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // If the coroutine was cancelled meanwhile, this throws, so a failure is not reported for
        // a cancelled build; the buffer cleanup still runs.
        currentCoroutineContext().ensureActive()
        reportFailure(error)
    } finally {
        cleanupSharedBuffer()
    }
}
