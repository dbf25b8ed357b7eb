/*
 * Runs one parameterless function reference by choosing an action from classId and casting the
 * stored receiver to the type that action expects. Each adapter is built with one receiver and one
 * id. invoke then reads or changes that receiver's state. Most actions return Unit. Ids 5 and 16
 * return a Boolean, and id 4 returns whatever range() gives. A receiver whose type does not match
 * its id fails with ClassCastException at the cast. Actions that start work, such as a rename or a
 * quick-tile save, set a busy flag first, so a repeated call is ignored while that work runs.
 */
package app.garravan.reverb.nativeui

import android.content.Intent
import android.content.res.TypedArray
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`

import app.garravan.reverb.DurableSaveJobs
import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.NativeQuickTileInlineOwner
import app.garravan.reverb.NativeRecordingRenameOwner
import app.garravan.reverb.R
import app.garravan.reverb.RangeDurationWheelInteraction
import app.garravan.reverb.RangeExportEditorState
import app.garravan.reverb.RenameOwnerCallback
import app.garravan.reverb.RenameResultReceiver
import app.garravan.reverb.notifyRenameFailure
import app.garravan.reverb.renameRecordingViaService
import app.garravan.reverb.SavePhase

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

import garravan.ui.scroll.NativeSourceRecyclerView

internal class FunctionReferenceAdapter(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val classId: Byte,
) : FunctionReferenceImpl(
    arity,
    receiver,
    owner,
    name,
    signature,
    flags,
), Function0<Any?> {
    override fun invoke(): Any? {
        // Ids 1, 9 and 10 share the closing logic, 11 and 12 share structureChanged, and 21 and 24
        // share clearSelection. Any id not listed, including a negative byte, falls to the else
        // branch.
        return when (classId.toInt()) {
            // Closes the inline editor only if the owner still shows this exact target and no save
            // is running on it, then reports the change.
            0 -> {
                val editor = receiver as NativeQuickTileInlineOwner
                val owner = editor.owner
                val target = editor.target
                if (!target.busy && owner.target == target) {
                    owner.closeEditor()
                    editor.changed()
                }
                Unit
            }
            1 -> {
                // Releases the receiver by closing it as an AutoCloseable.
                val handle = receiver as AutoCloseable
                if (handle is AutoCloseable) {
                    handle.close()
                } else if (handle is ExecutorService) {
                    if (handle !== ForkJoinPool.commonPool()) {
                        var terminated = handle.isTerminated
                        if (!terminated) {
                            handle.shutdown()
                            var interrupted = false
                            while (!terminated) {
                                try {
                                    terminated = handle.awaitTermination(1, TimeUnit.DAYS)
                                } catch (e: InterruptedException) {
                                    if (!interrupted) {
                                        handle.shutdownNow()
                                        interrupted = true
                                    }
                                }
                            }
                            if (interrupted) Thread.currentThread().interrupt()
                        }
                    }
                } else if (handle is TypedArray) {
                    handle.recycle()
                } else if (handle is MediaMetadataRetriever) {
                    handle.release()
                } else {
                    `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.`m$2`()
                    return null
                }
                Unit
            }
            2 -> {
                val library = receiver as NativeLibraryController
                // The expanded recording is collapsed only when no expanded trim save is in
                // flight, so a running save keeps it open.
                if (!library.expandedTrimSaveInFlight()) {
                    library.setExpandedRecording(null, true)
                }
                Unit
            }
            3 -> {
                val library = receiver as ReverbLibraryScreenContent
                // While an inline modal is up, the rename is dismissed if a rename header exists,
                // otherwise the info recording is cleared. With no modal, the input is dismissed.
                if (library.inlineModalActive) {
                    val renameHeader = library.renameHeader
                    if (renameHeader != null) {
                        renameHeader.presentation.owner?.requestDismiss()
                    } else {
                        library.owner.infoRecording = null
                    }
                } else {
                    library.input.dismiss()
                }
                Unit
            }
            4 -> (receiver as NativeLibraryRecyclerAccessibility).range()
            5 -> {
                val rename = receiver as NativeLibraryRenamePresentation
                // True only when the rename view is ready, not closed, attached, shown and focused
                // in its window. Any one of these failing gives false.
                rename.ready && !rename.closed && rename.view.isAttachedToWindow &&
                    rename.view.isShown && rename.view.hasWindowFocus()
            }
            6 -> (receiver as NativeRecordingRenameOwner).requestDismiss()
            7 -> {
                val rename = receiver as NativeRecordingRenameOwner
                val resources = rename.resources
                // Nothing happens unless input is allowed and no rename is running, so a repeated
                // submit during a rename is ignored.
                if (rename.inputAllowed()) {
                    val action = rename.state

                    if (!action.isRenaming) {
                        // The name is trimmed before it is checked, so "  a  " becomes "a" and
                        // input made only of spaces counts as blank.
                        val proposedBaseName = action.name.toString().trim()
                        if (proposedBaseName.isBlank()) {
                            rename.state = rename.state.copy(
                                error = resources.getString(R.string.rename_recording_invalid),
                            )
                            rename.changed()
                            return Unit
                        }
                        val illegalCharacters = "\\/*?\"<>|"
                        // A name holding any of these eight characters, such as "a/b", gets the
                        // illegal-characters message and no rename starts.
                        if (proposedBaseName.any { illegalCharacters.contains(it) }) {
                            rename.state = rename.state.copy(
                                error = resources.getString(R.string.rename_recording_illegal_chars),
                            )
                            rename.changed()
                            return Unit
                        }
                        // isRenaming is set and published before the launch, so the check above
                        // rejects a second submit while this one runs.
                        rename.state = rename.state.copy(isRenaming = true)
                        rename.changed()
                        val recording = rename.recording
                        val callbacks = rename.callbacks
                        val appContext = rename.appContext
                        val activeRenameReceiver = rename.activeReceiver
                        val renameReceiver = RenameResultReceiver(
                            { rename.renameSucceeded(callbacks, it) },
                            { RenameOwnerCallback(rename, 0)() },
                            { rename.renameUncertain(callbacks) },
                            { rename.renameEndedHidden(callbacks, it) },
                            { RenameOwnerCallback(rename, 1)() as Boolean },
                            // A rename done after the screen closed is already in the catalog.
                            { },
                            { notifyRenameFailure(appContext) },
                            { activeRenameReceiver.set(null) },
                        )
                        // The new receiver is stored as the active one, and one of its own
                        // callbacks empties that slot again.
                        activeRenameReceiver.set(renameReceiver)
                        // UNDISPATCHED runs the coroutine on the current thread up to its first
                        // suspension, so the service call begins before invoke returns.
                        rename.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                            renameRecordingViaService(appContext, recording, proposedBaseName, renameReceiver)
                        }
                    }
                }
                Unit
            }
            8 -> {
                (receiver as NativeSourceRecyclerView).invalidate()
                Unit
            }
            9, 10 -> {
                // Same release as id 1: the receiver is closed as an AutoCloseable.
                val handle = receiver as AutoCloseable
                if (handle is AutoCloseable) {
                    handle.close()
                } else if (handle is ExecutorService) {
                    if (handle !== ForkJoinPool.commonPool()) {
                        var terminated = handle.isTerminated
                        if (!terminated) {
                            handle.shutdown()
                            var interrupted = false
                            while (!terminated) {
                                try {
                                    terminated = handle.awaitTermination(1, TimeUnit.DAYS)
                                } catch (e: InterruptedException) {
                                    if (!interrupted) {
                                        handle.shutdownNow()
                                        interrupted = true
                                    }
                                }
                            }
                            if (interrupted) Thread.currentThread().interrupt()
                        }
                    }
                } else if (handle is TypedArray) {
                    handle.recycle()
                } else if (handle is MediaMetadataRetriever) {
                    handle.release()
                } else {
                    `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.`m$2`()
                    return null
                }
                Unit
            }
            11, 12 -> {
                (receiver as NativeSettingsScreenContent).structureChanged()
                Unit
            }
            13 -> {
                (receiver as NativeSettingsScreenContent).publish()
                Unit
            }
            14 -> {
                val editor = receiver as NativeQuickTileInlineOwner
                val target = editor.target
                // A save starts only when no duration interaction is pending, admission yields an
                // enrollment, the target is not busy and capacityLoad accepts that enrollment.
                if (!editor.durationInteraction.pending) {
                    editor.admission()?.let { enrollment ->
                        if (!target.busy && editor.capacityLoad.ready(enrollment) != null) {
                            // save sets busy before launching, so a second tap fails the busy
                            // check above until the save clears it.
                            editor.save(target.buffer, target.seconds)
                            editor.changed()
                        }
                    }
                }
                Unit
            }
            15 -> {
                val editor = receiver as NativeQuickTileInlineOwner
                // Changes are reported only while the editor is attached.
                if (editor.attached) editor.changed()
                Unit
            }
            16 -> {
                val dialog = receiver as ReverbAboutDialog
                // Returns true only if startActivity finished without a RuntimeException, so false
                // means no activity took the view intent.
                var opened = false
                try {
                    dialog.context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-dev/example-app"))
                    )
                    opened = true
                } catch (e: RuntimeException) {
                    // No activity could open the link.
                }
                opened
            }
            17 -> {
                (receiver as ReverbLibraryListView).cancelPendingRecordingReveal()
                Unit
            }
            18 -> {
                val library = receiver as NativeLibraryController
                // A closed library is left alone. Otherwise the date-header flag is set before the
                // invalidate is requested.
                if (!library.closed) {
                    library.dateHeadersDirty = true
                    library.invalidate()
                }
                Unit
            }
            19 -> {
                val list = receiver as ReverbLibraryListView
                val recycler = list.list
                // This list keeps no row-node publish or list composition, so the teardown drops
                // the callbacks and the adapter; a second call repeats it harmlessly.
                recycler.sourceOnUserScroll = null
                list.onPendingRecordingRevealCancelled = null
                recycler.adapter = null
                Unit
            }
            20 -> {
                val library = receiver as NativeLibraryController
                // A refresh needs an open library with navigation allowed. It then runs only if
                // recovery failed, loading failed or any durable save job is in the FAILED phase;
                // for example, one failed job among ten is enough to call refresh(true, true).
                val allowed = !library.closed && library.navigationAllowed()
                val jobs = DurableSaveJobs.state.value
                val readiness = DurableSaveJobs.readiness.value
                val loadFailed = library.loadFailed
                if (allowed) {
                    if (readiness.recoveryFailure != null || loadFailed || jobs.any { it.phase == SavePhase.FAILED }) {
                        library.refresh(true, true)
                    }
                }
                Unit
            }
            21, 24 -> {
                (receiver as NativeLibraryController).clearSelection()
                Unit
            }
            22 -> {
                (receiver as NativeLibraryController).renameRecording = null
                Unit
            }
            23 -> {
                (receiver as NativeLibraryController).contextMenuRecordingId = null
                Unit
            }
            25 -> {
                val controller = receiver as NativeLibraryController
                // The selected values are copied into a new list, so the share works on a snapshot
                // that later selection changes do not alter.
                val recordings = controller.selectedIds.values.toList()
                controller.shareRecordings(recordings)
                Unit
            }
            26 -> {
                val controller = receiver as NativeLibraryController
                val recordings = controller.selectedIds.values.toList()
                // With nothing selected this only clears the selection; otherwise the copied
                // selection is deleted.
                if (recordings.isEmpty()) controller.clearSelection()
                else controller.deleteRecordings(recordings)
                Unit
            }
            27 -> {
                val editor = receiver as RangeExportEditorState
                val old = editor.selectionDurationInteraction
                // Replaces the selection wheel interaction with a new one built from 3, carrying
                // the old generation over unchanged.
                editor.selectionDurationInteraction = RangeDurationWheelInteraction(3, old.generation)
                Unit
            }
            28 -> {
                val editor = receiver as RangeExportEditorState
                // Ends a scrub. The fine seek position is reset, and the shuttle is stopped only
                // if it was active. Scrubbing is then cleared, and preview restarts only when
                // resumeAfterScrub was set. That flag is cleared first, so it fires once.
                editor.fineSeekPosition.reset()
                if (editor.fineAdjustShuttleActive) {
                    editor.fineAdjustShuttleActive = false
                    editor.previewController.stopShuttle()
                }
                editor.isScrubbing = false
                if (editor.resumeAfterScrub) {
                    editor.resumeAfterScrub = false
                    editor.startPreview()
                }
                Unit
            }
            else -> {
                (receiver as RangeExportEditorState).pausePreview()
                Unit
            }
        }
    }
}
