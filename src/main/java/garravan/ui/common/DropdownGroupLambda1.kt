/*
 * Runs one of nine single-argument actions chosen by classId, each reading up to four captured
 * values plus the invoked value. The modes cover a dropdown selection callback, two steps that
 * persist durable save records, a trim-save failure handoff, a one-time onboarding finish, startup
 * recovery of a single audio chunk file, a file path filter, one frame of a scroll animation, and
 * a frame forwarder for a modal window runtime. The save steps share a Ref, so the record one step
 * writes is the one a later step copies.
 */
package garravan.ui.common

import android.view.View
import app.garravan.reverb.DurablePcmPins
import app.garravan.reverb.DurableSaveCoordinator
import app.garravan.reverb.DurableSaveRecord
import app.garravan.reverb.DurableSaveRequest
import app.garravan.reverb.DurableSaveStage
import app.garravan.reverb.FlacAudioKtBUOutline0
import app.garravan.reverb.`MainActivity$$ExternalSyntheticLambda8`
import app.garravan.reverb.NativeInlinePlayerInput
import app.garravan.reverb.NativeRecordingInlinePlayerController
import app.garravan.reverb.OnboardingFinishState
import app.garravan.reverb.PathIdentityKind
import app.garravan.reverb.PersistentAudioChunkStore
import app.garravan.reverb.RecordingFilesKtLambda13
import app.garravan.reverb.RecordingFilesKtLambda20
import app.garravan.reverb.RecordingOutputTarget
import app.garravan.reverb.resolvePathIdentity
import app.garravan.reverb.sameFileObjectAcrossRename
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import garravan.ui.animation.UpdatableScrollAnimation
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.components.NativeModalWindowRuntime
import garravan.ui.MotionDurationScale
import garravan.ui.components.NativePathMorph

class DropdownGroupLambda1(
  @JvmField val first: Any?,
  @JvmField val second: Any?,
  @JvmField val third: Any?,
  @JvmField val fourth: Any?,
  // Selects which of the combined actions this instance runs.
  @JvmField val classId: Byte,
) : Function1<Any?, Any?> {

  override fun invoke(value: Any?): Any? {
    when (this.classId.toInt()) {
      // A stale morph does nothing. For the current morph, the selection is stored and reported
      // only if the group's input check passes and the view is enabled and shown; otherwise the
      // dropdown is dismissed instead.
      0 -> {
        val group = first as DropdownGroup
        val morph = second as NativePathMorph
        val view = third as View
        val field = fourth as DropdownField
        if (group.current === morph) {
          if ((group.inputAllowed as `MainActivity$$ExternalSyntheticLambda8`).invoke() as Boolean && view.isEnabled && view.isShown) {
            morph.paint = value
            field.onSelected?.invoke(value)
          } else {
            group.dismiss()
          }
        }
        return Unit
      }
      1 -> {
        // The pre-publish hook runs first. The record is then copied at PUBLISHING with the chosen
        // target, and recordRef takes the copy before it is persisted, so later steps see the new
        // stage.
        @Suppress("UNCHECKED_CAST")
        val beforePublish = first as () -> Unit
        val recordRef = second as Ref.ObjectRef<DurableSaveRecord>
        val saveId = third as String
        val coordinator = fourth as DurableSaveCoordinator
        val target = value as RecordingOutputTarget
        beforePublish.invoke()
        val record = recordRef.element.copy(stage = DurableSaveStage.PUBLISHING, output = target)
        recordRef.element = record
        coordinator.persist(record)
        return Unit
      }
      2 -> {
        // Creates the first record for the save at PINNING with the pinned snapshot. It is
        // persisted before recordRef points at it, so a failing persist leaves the ref unchanged.
        val saveId = first as String
        val request = second as DurableSaveRequest
        val coordinator = third as DurableSaveCoordinator
        val recordRef = fourth as Ref.ObjectRef<DurableSaveRecord>
        val snapshot = value as DurablePcmPins.Snapshot
        val record = DurableSaveRecord(saveId, DurableSaveStage.PINNING, request, snapshot, "", null, null, "", 0L)
        coordinator.persist(record)
        recordRef.element = record
        return Unit
      }
      3 -> {
        // Passes the trim-save failure to the revision's finish step, along with the controller,
        // reference and input it needs.
        val revision = first as NativeRecordingInlinePlayerController.Revision
        val input = second as NativeInlinePlayerInput
        val controller = third as NativeRecordingInlinePlayerController
        val reference = fourth as AtomicReference<*>
        val failure = value as Throwable
        revision.finishTrimSave(input.callbacks, RecordingFilesKtLambda13(revision, controller, failure, reference, input, 3))
        return Unit
      }
      4 -> {
        // Only the first result counts, because finished flips once. Success sets SUCCEEDED.
        // Failure calls onFailure with the reference's value and then returns the state to IDLE,
        // even if onFailure throws.
        val finished = first as AtomicBoolean
        val finishState = (second as SlotHolder3).mMetadataRepo as MutableStateFlow<OnboardingFinishState>
        val onFailure = third as RecordingFilesKtLambda20
        val reference = fourth as AtomicReference<*>
        val succeeded = value as Boolean
        if (finished.compareAndSet(false, true)) {
          if (succeeded) {
            finishState.value = OnboardingFinishState.SUCCEEDED
          } else {
            try {
              onFailure.invoke(reference.get())
            } finally {
              finishState.value = OnboardingFinishState.IDLE
            }
          }
        }
        return Unit
      }
      5 -> {
        // Classifies one chunk file found at startup; a null read is ignored. A file without an id
        // is either recovered as a retired deletion claim or preserved as unrecognized. A file
        // whose record cannot be read is preserved as corrupt. An id listed as retired goes
        // through retirement recovery, and any other id is added to records.
        val store = first as PersistentAudioChunkStore
        val retired = second as LinkedHashMap<UInt, PersistentAudioChunkStore.RetiredChunkIdentity>
        val recoveredIds = third as ArrayList<UInt>
        val records = fourth as LinkedHashMap<UInt, PersistentAudioChunkStore.ChunkRecord>
        val read = value as PersistentAudioChunkStore.StartupChunkRead?
        if (read != null) {
          val file = read.file
          val id = read.id
          if (id == null) {
            val recovered = synchronized(DurablePcmPins.mutationLock) {
              store.recoverRetiredDeletionClaimWithoutPinMutationLocked(file, retired)
            }
            if (!recovered) {
              store.preserveUnrecognizedChunkLocked(file, "unrecognized")
            }
          } else {
            val record = try {
              var header = read.header
              if (header == null) {
                null
              } else {
                // Only finalized headers are trusted when reading the record.
                if (header.header.state != PersistentAudioChunkStore.ChunkState.FINALIZED) {
                  header = null
                }
                synchronized(DurablePcmPins.mutationLock) {
                  store.readChunkRecordWithoutPinMutationLocked(file, id, header)
                }
              }
            } catch (e: IOException) {
              // An I/O error while inspecting is reported through fail, and this mode returns
              // null.
              FlacAudioKtBUOutline0.fail("Unable to inspect chunk " + file.absolutePath, e)
              return null
            }
            if (record == null) {
              store.preserveUnrecognizedChunkLocked(file, "corrupt")
              store.onUnexpectedRecovery.invoke("Recovered malformed audio chunk " + file.name)
            } else if (retired.containsKey(id)) {
              val identity = retired[id]
              val fileIdentity = identity?.fileIdentity
              if (identity != null && identity.matches(record) && fileIdentity != null) {
                if (sameFileObjectAcrossRename(fileIdentity, resolvePathIdentity(file, PathIdentityKind.FILE))) {
                  record.retirementFileIdentity = fileIdentity
                  // A chunk still protected by a durable save is kept, marked pending delete, and
                  // its retirement is deferred.
                  if (store.durableSaveProtectsLocked(file)) {
                    record.pendingDelete = true
                    store.deferDurablyPinnedRetirementLocked(record)
                    return Unit
                  }
                  store.durablePinBlockedRetiredIds.remove(id)
                  // With deferred cleanup on, the record is remembered for later deletion rather
                  // than deleted now.
                  if (store.deferredRetentionCleanup) {
                    record.pendingDelete = true
                    store.rememberRetiredRecordLocked(record)
                    return Unit
                  }
                  // The file is claimed for deletion and its identity is read again. It is deleted
                  // under the mutation lock only if that identity matches both the retired
                  // identity and the path identity read just before the claim; otherwise the
                  // claimed file is moved to preserved storage.
                  val pathIdentity = resolvePathIdentity(file, PathIdentityKind.FILE)
                  if (!pathIdentity.isNullOrBlank()) {
                    val claimed = store.claimChunkPathForDeletionLocked(file, "retired-delete", false)
                    if (claimed != null) {
                      val currentIdentity = PersistentAudioChunkStore.verifiedRetiredChunkIdentityLocked(record, claimed.file)
                      if (currentIdentity != null &&
                        sameFileObjectAcrossRename(fileIdentity, currentIdentity) &&
                        sameFileObjectAcrossRename(pathIdentity, currentIdentity)
                      ) {
                        synchronized(DurablePcmPins.mutationLock) {
                          store.requireUnpinnedMutationLocked(file)
                          Files.delete(claimed.file.toPath())
                        }
                      } else if (!store.moveClaimedChunkToPreservedLocked(claimed.file, file.name, "retired-recovery-changed", false)) {
                        FlacAudioKtBUOutline0.fail("Unable to preserve changed recovered retirement")
                        return null
                      }
                      // The id is recorded whether the claimed file was deleted or preserved. For
                      // example, with 63 ids waiting, the 64th triggers a flush and the list
                      // starts empty again.
                      recoveredIds.add(id)
                      // Finished retirements are flushed in batches.
                      if (recoveredIds.size >= 64) {
                        store.finishRecoveredRetirementsLocked(recoveredIds, retired)
                        recoveredIds.clear()
                      }
                      return Unit
                    }
                    FlacAudioKtBUOutline0.fail("Unable to claim recovered retirement")
                    return null
                  }
                  FlacAudioKtBUOutline0.fail("Unable to identify recovered retirement")
                  return null
                }
              }
              // Anything not shown to match is preserved as retired-ambiguous, and the retired
              // entry is dropped only if deleting its tombstone succeeds.
              store.preserveUnrecognizedChunkLocked(file, "retired-ambiguous")
              store.onUnexpectedRecovery.invoke("Recovered retirement-ambiguous audio chunk " + file.name)
              if (store.deleteRetirementTombstoneLocked(id, false)) {
                retired.remove(id)
              }
            } else if (records.put(id, record) != null) {
              FlacAudioKtBUOutline0.fail("Duplicate chunk id on disk: $id")
              return null
            }
          }
        }
        return Unit
      }
      6 -> {
        // Keeps a file only when its absolute path is in none of the four sets.
        val firstPaths = first as LinkedHashSet<*>
        val secondPaths = second as Set<*>
        val thirdPaths = third as HashSet<*>
        val fourthPaths = fourth as Set<*>
        val absolutePath = (value as File).absolutePath
        return !firstPaths.contains(absolutePath) && !secondPaths.contains(absolutePath) &&
          !thirdPaths.contains(absolutePath) && !fourthPaths.contains(absolutePath)
      }
      7 -> {
        // Advances the scroll animation by one frame toward ZeroVector and reports the distance
        // moved through onDelta.
        val context = first as CoroutineContext
        val duration = second as MotionDurationScale?
        val animation = third as UpdatableScrollAnimation
        val onDelta = fourth as Function1<Any?, Any?>
        val frameTime = value as Long
        val target = UpdatableScrollAnimation.ZeroVector
        // A cancelled context throws here, before any animation state changes.
        context.ensureActive()
        val scaleFactor = if (duration != null) duration.scaleFactor else 1.0f
        var lastFrameTime = animation.lastFrameTime
        // On the first frame, lastFrameTime is still Long.MIN_VALUE, so elapsed time counts as
        // zero.
        if (lastFrameTime == Long.MIN_VALUE) {
          animation.lastFrameTime = frameTime
          lastFrameTime = frameTime
        }
        val startValue = animation.value
        val start = AnimationVector1D(startValue)
        // A zero scale factor jumps straight to the end of the animation.
        val playTime = if (scaleFactor == 0.0f) {
          animation.vectorizedSpec.getDurationNanos(AnimationVector1D(startValue), target, animation.lastVelocity)
        } else {
          ((frameTime - lastFrameTime) / scaleFactor).roundToLong()
        }
        // The spec is evaluated from the current value and last velocity over only this frame's
        // play time, so every frame starts again from where the previous one ended.
        val newValue = (animation.vectorizedSpec.getValueFromNanos(playTime, start, target, animation.lastVelocity) as AnimationVector1D).value
        animation.lastVelocity = animation.vectorizedSpec.getVelocityFromNanos(playTime, start, target, animation.lastVelocity) as AnimationVector1D
        animation.lastFrameTime = frameTime
        // delta is the old value minus the new one. The mode returns true only for a zero scale,
        // which has already jumped to the end.
        val delta = animation.value - newValue
        animation.value = newValue
        onDelta.invoke(delta)
        return scaleFactor == 0.0f
      }
      else -> {
        // Forwards the frame time only after the runtime has started, storing the result and
        // marking the frame handled; before that, both refs are left untouched.
        val runtime = first as NativeModalWindowRuntime
        val result = second as Ref.ObjectRef<Any?>
        val onFrame = third as Function1<Any?, Any?>
        val frameHandled = fourth as Ref.BooleanRef
        val frameTime = value as Long
        if (runtime.started) {
          result.element = onFrame.invoke(frameTime)
          frameHandled.element = true
        }
        return Unit
      }
    }
  }
}
