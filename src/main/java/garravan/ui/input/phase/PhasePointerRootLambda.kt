/*
 * Holds three callbacks in one Function2 class, choosing one by arity and reading its captured
 * values from four untyped slots. Arity 0 is the per-node callback that PhasePointerRoot passes to
 * paths.dispatch: it binds the MotionEvent to the node and returns a NativeDragPointerEvent in the
 * node's local coordinates. Arity 1 claims a waveform read admission and runs a range pass over
 * the recording's reader. Any other arity checks a Boolean condition, then stages, verifies and
 * finalizes an output target.
 */
package garravan.ui.input.phase

import android.content.Context
import android.view.MotionEvent

import app.garravan.reverb.NativeDragPointerChange
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativeRecordingInlinePlayerController
import app.garravan.reverb.NativeRootPointerFrame
import app.garravan.reverb.RangeWaveformPass
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.RecordingOutputTarget
import app.garravan.reverb.RecordingReadCleanup
import app.garravan.reverb.StableOutputFingerprint
import app.garravan.reverb.WaveformReadAdmission
import app.garravan.reverb.finalizeOutputTarget
import app.garravan.reverb.putVerifiedExportStaging
import app.garravan.reverb.removeVerifiedExportStaging
import app.garravan.reverb.withRecordingWavChannelIdentityGuard

import java.util.concurrent.atomic.AtomicReference

import kotlin.math.min

/**
 * Each arity casts the slots to fixed types, so the caller must fill them in the order that arity
 * reads them or invoke throws ClassCastException.
 */
class PhasePointerRootLambda(
    val capture0: Any?,
    val capture1: Any?,
    val capture2: Any?,
    val capture3: Any?,
    val arity: Byte,
) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        return when (arity.toInt()) {
            0 -> {
                val root = capture0 as PhasePointerRoot
                val frame = capture1 as NativeRootPointerFrame
                val touchTargets = capture2 as ArrayList<NativeViewPhasePointerNode>
                val event = capture3 as MotionEvent
                val node = p1 as NativeViewPhasePointerNode
                val pointers = p2 as Set<*>
                val coordinates = root.coordinates(node.view)
                val changes = frame.changes
                // Bit n is set for each Android pointer id n that belongs to this node; e.g.
                // pointers 0 and 2 give 0b101, which is 5.
                var androidPointers = 0
                for (change in changes) {
                    if (change.id in pointers) {
                        androidPointers = androidPointers or (1 shl change.androidPointerId)
                    }
                }
                // The node is recorded before bindMotion runs, so the root unbinds it even if
                // binding throws.
                touchTargets += node
                node.bindMotion(event, coordinates, androidPointers)
                val leaseEvent = coordinates.originOnScreen
                // No more than the smaller of the two sizes can match, so that is the capacity.
                val dragChanges = ArrayList<NativeDragPointerChange>(min(changes.size, pointers.size))
                for (change in changes) {
                    if (change.id in pointers) {
                        // Positions are made node-local, while originalPosition and history are
                        // passed unchanged; consumption is the change's own object, so a node
                        // marking it closed is seen by the root's intercept check.
                        dragChanges.add(
                            NativeDragPointerChange(
                                change.id,
                                change.timeMillis,
                                coordinates.local_hQBYu9c(change.screenPosition),
                                coordinates.local_hQBYu9c(change.previousScreenPosition),
                                change.pressed,
                                change.previouslyPressed,
                                change.type,
                                change.originalPosition,
                                change.history,
                                change.consumption,
                            ),
                        )
                    }
                }
                // frame.dispatchState is shared in the same way, so its closed flag is visible to
                // the root after dispatch.
                NativeDragPointerEvent(
                    dragChanges,
                    leaseEvent,
                    frame.primaryMouseButtonPressed,
                    frame.dispatchState,
                )
            }
            1 -> {
                val reference = capture0 as AtomicReference<WaveformReadAdmission?>?
                val playback = capture1 as NativeRecordingInlinePlayerController
                val source = capture2 as RecordingEntity
                val cancel = capture3 as NativeRecordingInlinePlayerController.Revision
                val pass = p1 as RangeWaveformPass
                val function = p2 as Function2<*, *, *>
                // Skip the read unless the pending admission can be claimed.
                if (reference != null &&
                    !reference.compareAndSet(WaveformReadAdmission.PENDING, WaveformReadAdmission.CLAIMED)
                ) {
                    // The read is skipped when another caller already claimed the admission or it
                    // is no longer PENDING; a null reference means the read always runs.
                    return Unit
                }
                val app = playback.appContext
                // Cleanup failures during the read are reported through the revision instead of
                // being thrown.
                val readCleanup = RecordingReadCleanup(cancel::reportPlaybackCleanupFailure)
                // The pass reads only inside the channel identity guard for this recording, using
                // the shared readCleanup.
                app.withRecordingWavChannelIdentityGuard(source, readCleanup) { reader ->
                    pass.read(reader, readCleanup, function)
                }
                Unit
            }
            else -> {
                val function = capture0 as Function0<*>
                val function2 = capture1 as Function0<*>
                val function3 = capture2 as Function0<*>
                val device = capture3 as Context
                val context = p1 as RecordingOutputTarget
                val cancel = p2 as StableOutputFingerprint
                val id = context.id
                // function must return a Boolean; false raises IllegalStateException through
                // error, and true runs function2 and function3 before anything is staged.
                val activated2 = if ((function() as Boolean)) {
                    function2()
                    function3()
                    val staging = putVerifiedExportStaging(device, context, cancel)
                    // If the marker was not recorded, finalizeOutputTarget never runs and the
                    // staging entry is left in place.
                    if (!staging) throw java.io.IOException("Unable to record the recovery marker for $id")
                    // The staging entry is removed only after finalizeOutputTarget returns, and
                    // the finalize result becomes the callback's result.
                    finalizeOutputTarget(device, context, cancel).also {
                        removeVerifiedExportStaging(device, context.storageType, id, cancel)
                    }
                } else {
                    error("Original recording changed during recompression")
                }
                activated2
            }
        }
    }
}
