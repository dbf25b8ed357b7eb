/*
 * Applies a fine-seek value to one trim boundary of the revision held as the receiver. It updates
 * the trim range and moves the player to the new target position without resuming.
 */
package app.garravan.reverb

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import garravan.ui.reverb.InlineFineSeekTarget

/**
 * Returns false and changes nothing when boundary input isn't ready, the value is NaN or infinite,
 * or the target has no limits. Otherwise the value is clamped and rounded; for example, 1234.6
 * with limits 0..1000 becomes 1000. Playback pauses before the trim fields change.
 */
class PresentationActionSeek(arity: Int, boundReceiver: Any?, owner: Class<*>?, refName: String?, signature: String?, flags: Int) : FunctionReferenceImpl(arity, boundReceiver, owner, refName, signature, flags), Function2<InlineFineSeekTarget, Double, Boolean> { override fun invoke(p1: InlineFineSeekTarget, p2: Double): Boolean { val handle = receiver as NativeRecordingInlinePlayerController.Revision; val values = handle.currentInlineFineSeekValues(); val base = handle.duration; if (!handle.trimBoundaryInputReady() || !p2.isFinite()) { return false }; val range = inlineTrimBoundaryLimits(base, p1) ?: return false; val updatedValues: InlineFineSeekValues = adjustInlineTrimTarget(values = values, durationMillis = base, target = p1, valueMillis = p2.coerceIn(range.first.toDouble(), range.last.toDouble()).roundToInt()); handle.pauseInlinePlayback(); handle.fineSeekTarget = p1; handle.trimStartMillis = updatedValues.startMillis; handle.trimEndMillis = updatedValues.endMillis; handle.trimError = null; handle.seekTo(millis = handle.fineSeekTargetMillis(updatedValues), resume = false); return true } }
