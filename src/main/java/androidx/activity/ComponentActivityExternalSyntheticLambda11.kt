/*
 * One Runnable holds two captured values and a selector byte. run() casts the values to the types
 * that the selector expects and does one small deferred task: linking back dispatch to the
 * activity lifecycle, opening the boot-resume window, finishing a first draw, driving one native
 * audio read, running writer work under a lock, or publishing quick-tile state. Other cases
 * forward save results, reveal a rename field, show the keyboard, or announce text and translation
 * changes. Because each case runs some time after it was posted, most cases first check that the
 * captured objects are still current. A mismatched selector and value pair fails with
 * ClassCastException.
 */
package androidx.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.os.SystemClock
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.view.translation.ViewTranslationResponse
import garravan.ui.common.SlotHolder3
import app.garravan.reverb.BootCaptureConfirmation
import app.garravan.reverb.BootResumeActivity
import app.garravan.reverb.BootResumeLaunch
import app.garravan.reverb.CaptureIoCoordinator
import app.garravan.reverb.CapturePcmRing
import app.garravan.reverb.`CapturePcmRing$Lease`
import app.garravan.reverb.`CapturePcmRing$Terminal`
import app.garravan.reverb.DurableSaveHandle
import app.garravan.reverb.NativeReadFailure
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.RecordingIncidentStore
import app.garravan.reverb.RecordingQuickTileStateCache
import app.garravan.reverb.ReverbService
import app.garravan.reverb.nativeui.ReverbLibraryScreenContent
import app.garravan.reverb.unlockedInteractive
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import garravan.ui.reverb.ReverbInlineRecordingRename
import garravan.ui.text.ParagraphIntrinsics
import garravan.ui.text.view.ParagraphView
import garravan.ui.text.view.TextTranslationApi31

class ComponentActivityExternalSyntheticLambda11(
    private val primary: Any?,
    private val secondary: Any?,
    private val classId: Byte,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // classId picks the case. Any value outside 0 to 16 falls to the else branch, which treats
        // the pair as a translation helper and its response.
        when (classId.toInt()) {
            0 -> {
                val activity = primary as ComponentActivity
                val dispatcher = secondary as OnBackPressedDispatcher
                // The OnBackInvokedDispatcher hand-off is deferred to an ON_CREATE observer. This
                // case is posted to the main looper because LifecycleRegistry only accepts
                // addObserver on the main thread.
                activity.lifecycle.addObserver(
                    ComponentActivityExternalSyntheticLambda13(dispatcher, activity, 0),
                )
            }
            1 -> {
                val launch = primary as BootResumeLaunch
                val appContext = secondary as Context
                // The failed start and the rejected conditions both drop the pending launch in the
                // same way.
                fun expireIfAvailable() {
                    BootResumeActivity.launchOwner.expirePending(launch)
                }
                // Every test must pass: this launch still owns the pending slot,
                // refreshVisibility() returns false, the device is unlocked and interactive, the
                // launch matches the current visibility revision, and its age is inside the
                // timeout. The conditions are evaluated left to right and stop at the first one
                // that fails.
                if (
                    BootResumeActivity.launchOwner.ownsPending(launch) &&
                    !BootResumeActivity.startedMains.refreshVisibility() &&
                    appContext.unlockedInteractive() &&
                    launch.current(BootResumeActivity.startedMains.visibilityRevision) &&
                    (SystemClock.elapsedRealtime() - launch.createdAtMillis).let {
                        // The age must be non-negative and strictly below the timeout. For
                        // example, with a creation time of 1000 and a timeout of 5000, a run at
                        // 5999 launches and a run at 6000 expires. A negative difference also
                        // expires the launch.
                        it >= 0L && it < launch.pendingTimeoutMillis
                    }
                ) {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a plain
                        // Context rather than an activity. The extra carries the launch id.
                        appContext.startActivity(
                            Intent(appContext, BootResumeActivity::class.java)
                                .putExtra("boot-resume-launch", launch.id)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (failure: Exception) {
                        // Any failed start gives up the pending launch. SecurityException and
                        // ActivityNotFoundException are expected and not recorded, and every other
                        // exception is stored as an incident in the background.
                        expireIfAvailable()
                        if (failure !is SecurityException && failure !is ActivityNotFoundException) {
                            RecordingIncidentStore.recordUnexpectedErrorInBackground(
                                appContext,
                                "Open boot recording window",
                                failure,
                            )
                        }
                    }
                } else {
                    expireIfAvailable()
                }
            }
            2 -> {
                val activity = primary as BootResumeActivity
                val listener = secondary as ViewTreeObserver.OnDrawListener
                // A closed activity is left alone. Otherwise the listener is removed so it fires
                // only once, drawn is set, and maybeBind() is retried now that a frame has been
                // drawn. ViewTreeObserver does not allow an OnDrawListener to be removed from
                // inside onDraw.
                if (!activity.closed) {
                    activity.root.viewTreeObserver.removeOnDrawListener(listener)
                    activity.drawn = true
                    activity.maybeBind()
                }
            }
            3 -> {
                val coordinator = primary as CaptureIoCoordinator
                val input = secondary as CaptureIoCoordinator.Input
                // Clearing readPosted first lets the end of this run claim it again through
                // compareAndSet when it reposts the read.
                input.readPosted.set(false)
                // An input that has been retired or replaced on the coordinator stops here. The
                // same test is repeated under lifecycleLock before admission and again after the
                // read.
                if (input.retired.get() || coordinator.input !== input) return
                val ring = input.storage
                var lease: `CapturePcmRing$Lease`? = null
                var admissionFailure: Throwable? = null
                try {
                    // The staleness test and admit() run together under lifecycleLock, so other
                    // code holding that lock sees them as one step.
                    synchronized(input.lifecycleLock) {
                        lease = if (!input.retired.get() && coordinator.input === input) {
                            input.admit(ring)
                        } else {
                            null
                        }
                    }
                } catch (failure: Throwable) {
                    admissionFailure = failure
                }
                // If admission throws, the ring's input is marked failed, the cause is stored on
                // the input, and the writer is woken. No read is attempted.
                if (admissionFailure != null) {
                    ring.inputFailed()
                    input.failure = admissionFailure
                    coordinator.wakeWriter()
                    return
                }
                val bufferOrFailure = lease
                // A null lease means that no read may start. Either the input went stale under the
                // lock or admit() returned null. If the ring has ended as EXHAUSTED, its
                // exhaustion becomes the input failure; otherwise input.failure is left unchanged.
                if (bufferOrFailure == null) {
                    val exhaustion = synchronized(ring) {
                        if (ring.terminal == `CapturePcmRing$Terminal`.EXHAUSTED) {
                            ring.exhaustion
                        } else {
                            null
                        }
                    }
                    if (exhaustion != null) {
                        input.failure = exhaustion
                    }
                    coordinator.wakeWriter()
                    return
                }
                val activeLease = bufferOrFailure
                val buffer = input.readBuffer
                var read = 0
                var readFailure: Throwable? = null
                try {
                    // clear() resets position and limit, so the read fills the buffer from offset
                    // 0.
                    buffer.clear()
                    // With READ_BLOCKING, AudioRecord.read waits for the requested bytes. It
                    // returns the number of bytes read or a negative error code, and thrown
                    // exceptions are kept separately.
                    read = input.record.read(buffer, activeLease.requestedBytes, AudioRecord.READ_BLOCKING)
                } catch (failure: Throwable) {
                    readFailure = failure
                }
                if (readFailure == null) {
                    try {
                        val completedAt = System.nanoTime()
                        val completedWallTime = System.currentTimeMillis()
                        // A negative result is a native error code. It is wrapped together with
                        // the wall time at completion.
                        if (read < 0) throw NativeReadFailure(read, completedWallTime)
                        // A count larger than the request, or one that is not a whole number of
                        // frames, is rejected. With 4-byte frames, 4096 passes and 4098 fails.
                        if (
                            read > activeLease.requestedBytes ||
                            read % activeLease.identity.frameBytes != 0
                        ) {
                            throw IOException("AudioRecord returned invalid frame geometry: $read")
                        }
                        // The capture start time is only fetched when bytes arrived and a clock
                        // was requested. A zero-byte read completes with null.
                        val capture = if (read > 0 && input.captureClockRequested()) {
                            input.record.lastReadStartedAtNanos(completedAt)
                        } else {
                            null
                        }
                        // If the input may no longer complete this lease, the ring is stopped
                        // first. The bytes just read are still completed into the lease.
                        if (!input.mayComplete(activeLease)) ring.stop(false)
                        ring.complete(activeLease, buffer, read, completedAt, capture, completedWallTime)
                    } catch (failure: Throwable) {
                        readFailure = failure
                    }
                }
                // On failure, the ring's input is marked failed and the cause is stored. If the
                // ring still reports a read in progress, the lease is completed with zero bytes so
                // that it is released.
                if (readFailure != null) {
                    ring.inputFailed()
                    input.failure = readFailure
                    if (ring.status().reading) {
                        buffer.clear()
                        ring.complete(
                            activeLease,
                            buffer,
                            0,
                            System.nanoTime(),
                            null,
                            System.currentTimeMillis(),
                        )
                    }
                }
                // A stale input ends here without waking the writer or posting another read.
                if (input.retired.get() || coordinator.input !== input) return
                coordinator.wakeWriter()
                // A terminal ring ends the read loop. Otherwise every path above must have
                // released the reading lease, and check() throws IllegalStateException if it is
                // still held.
                synchronized(ring) {
                    if (ring.terminal != null) return
                    check(ring.reading == null) {
                        "Native acknowledgement left its lease owned"
                    }
                }
                // compareAndSet keeps at most one read queued. If readPosted was already claimed,
                // nothing more is posted.
                if (input.readPosted.compareAndSet(false, true)) {
                    // After a read that returned data, the next read is posted immediately. After
                    // a zero-byte read, it waits 20 ms.
                    val delay = if (read > 0) 0L else 20L
                    // postDelayed returns false when the handler's looper cannot accept the
                    // message. In that case the flag is released, the input fails with an
                    // IOException, and the writer is woken.
                    if (!input.handler.postDelayed(input.read, delay)) {
                        input.readPosted.set(false)
                        ring.inputFailed()
                        input.failure = IOException("Native input reschedule rejected")
                        coordinator.wakeWriter()
                    }
                }
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val runnable = secondary as () -> Unit
                val coordinator = primary as CaptureIoCoordinator
                // Dispatch failure is settled before the work runs. The work runs holding
                // writerExecutionLock, so it never overlaps other code that holds that lock.
                coordinator.settleDispatchFailure()
                synchronized(coordinator.writerExecutionLock) { runnable() }
            }
            5 -> {
                val processor = primary as SlotHolder3
                val lambda = secondary as Runnable
                (processor.mMetadataRepo as AtomicBoolean).set(false)
                lambda.run()
            }
            6 -> {
                val context = primary as Context
                val owner = secondary
                // Case 10 queues this case on persistedReadExecutor to persist the owned durations
                // for the one-shot slot.
                RecordingQuickTileStateCache.persistOwnedDurations(context, owner)
            }
            7 -> {
                val owner = primary as ReverbService.DurableSaveOwner
                val write = secondary as DurableSaveHandle
                owner.receiver.saveQueued(write.id)
            }
            8 -> {
                val service = primary as ReverbService
                val current = secondary as BootCaptureConfirmation
                // The comparison is by identity. The field is cleared only if it still holds the
                // captured confirmation, and a newer confirmation set after posting is kept.
                if (service.bootCaptureConfirmation === current) {
                    service.bootCaptureConfirmation = null
                }
            }
            9 -> {
                val owner = primary as ReverbService.DurableSaveOwner
                val recording = secondary as RecordingEntity
                owner.receiver.fileReady(recording)
            }
            10 -> {
                val service = primary as ReverbService
                val clear = secondary as ReverbService.BufferClearOperation
                // Nothing is published while the service is being destroyed. The one-shot slot
                // syncs its full-tile state and then queues case 6 for persistence, while other
                // slots only publish a fresh snapshot.
                if (!service.serviceDestroying) {
                    if (clear.bufferSlot == ReverbService.BufferSlot.ONE_SHOT) {
                        service.syncOneShotFullQuickTileOnAudioThread(true)
                        val quickTileStateOwner = service.quickTileStateOwner
                        val applicationContext = service.applicationContext
                        RecordingQuickTileStateCache.persistedReadExecutor.execute(
                            ComponentActivityExternalSyntheticLambda11(applicationContext, quickTileStateOwner, 6),
                        )
                    } else {
                        service.publishQuickTileSnapshotOnAudioThread(true)
                    }
                }
            }
            11 -> {
                val receiver = primary as ReverbService.AudioFileReceiver
                val requestId = secondary as String
                receiver.fileFailed(requestId, null)
            }
            12 -> {
                val service = primary as ReverbService
                val stop = secondary as ReverbService.PendingKnownCaptureStop
                service.forceReleaseAudioRecordAfterDrainTimeout(stop)
            }
            13 -> {
                val content = primary as ReverbLibraryScreenContent
                val editor = secondary as ReverbInlineRecordingRename
                // The header is revealed only while the content is open, its input owner is
                // active, and the current rename presentation's view is this exact editor. A
                // runnable left over for a replaced editor does nothing.
                if (
                    !content.closed &&
                    content.input.owner.active &&
                    content.renameHeader?.let {
                        it.presentation.view
                    }?.let { it as? ReverbInlineRecordingRename } === editor
                ) {
                    // The last argument is true when the rename owner's state carries an error.
                    content.list.revealRenameHeader(
                        editor,
                        editor.editor,
                        editor.outlinedField,
                        content.renameHeader?.let {
                            it.presentation.owner
                        }?.state?.error != null,
                    )
                }
            }
            14 -> {
                val editor = @Suppress("UNCHECKED_CAST") (
                    primary as ReverbInlineRecordingRename
                )
                val context = secondary as Context
                // Clearing showImePosted lets a later request post again. The keyboard is
                // requested once per editingRequested, and only when editing can start and the
                // field already has focus.
                editor.showImePosted = false
                val field = editor.editor
                if (
                    editor.editingRequested &&
                    editor.canStartEditing() &&
                    field.isFocused
                ) {
                    editor.editingRequested = false
                    context.getSystemService(InputMethodManager::class.java)
                        ?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            15 -> {
                val view = @Suppress("UNCHECKED_CAST") (
                    primary as ParagraphView
                )
                val context = secondary as Context
                view.translationSemanticsPosted = false
                val state = view.substitution
                if (view.isAttachedToWindow) {
                    // A change is any difference in the pending substitution or the running flag
                    // from the last reported pair. The reported pair is updated even when no event
                    // is sent.
                    val sayonaraReportedChange =
                        view.reportedSubstitution != state.pending as String? ||
                            view.reportedShowingSubstitution != state.running
                    view.reportedSubstitution = state.pending as String?
                    view.reportedShowingSubstitution = state.running
                    // The event is sent only on a change, when accessibilityExposed is absent or
                    // returns true, and when the accessibility manager reports that it is enabled.
                    if (
                        sayonaraReportedChange &&
                        view.accessibilityExposed?.invoke() != false &&
                        context.getSystemService(AccessibilityManager::class.java)?.isEnabled == true
                    ) {
                        // A window-content-changed event with an undefined change type, sourced at
                        // this view, is sent up through the parent so accessibility services read
                        // the view again.
                        val event = AccessibilityEvent.obtain(
                            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                        )
                        event.className = "android.view.View"
                        event.packageName = context.packageName
                        event.isEnabled = true
                        event.contentChangeTypes =
                            AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED
                        event.setSource(view)
                        view.parent?.requestSendAccessibilityEvent(view, event)
                    }
                }
            }
            16 -> {
                val view = @Suppress("UNCHECKED_CAST") (
                    primary as ParagraphView
                )
                val observed = secondary as ParagraphIntrinsics
                // Only a view that is still attached and still observing this same intrinsics
                // object re-measures and redraws. Intrinsics replaced after posting are ignored.
                if (view.isAttachedToWindow && view.observedIntrinsics === observed) {
                    view.requestLayout()
                    view.invalidate()
                }
            }
            else -> {
                val api31 = primary as TextTranslationApi31
                api31.receiveResponse(secondary as ViewTranslationResponse)
            }
        }
    }
}
