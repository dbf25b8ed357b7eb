/*
 * Runs one of many two-argument operations on the receiver captured at construction, chosen by
 * classId. The operations are descriptor identity checks, range editor and waveform updates,
 * queued recording deletes and refreshes, inline player scrub and trim handling, capture input
 * recovery on ReverbService, PCM16 reads, the tile delete sheet, expansion animation frames and
 * forwards to UI objects. Branches that start suspend blocks run them directly on the passed
 * continuation, so they may return COROUTINE_SUSPENDED instead of a result. Branches with nothing
 * to return give Unit.
 */
package app.garravan.reverb

import android.content.Context
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import garravan.ui.common.SlotHolder3
import androidx.lifecycle.findViewTreeLifecycleOwner
import app.garravan.reverb.nativeui.NativePageTextAccessibilityOwner
import app.garravan.reverb.nativeui.NativeSettingsTileDeleteSheet
import app.garravan.reverb.nativeui.NativeSettingsTileDeleteSheetAccessibilityCallback
import app.garravan.reverb.nativeui.NativeSettingsTileDeleteSheetLambda4
import app.garravan.reverb.nativeui.ReverbLibraryScreenContent
import java.io.FileDescriptor
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import garravan.ui.common.DropdownGroupLambda0
import app.garravan.reverb.FineSeekPositionKt.inlineFineSeekLimits
import garravan.ui.components.NativeActionSheetAccessibility
import garravan.ui.components.NativeActionSheetAccessibilityCallback
import garravan.ui.components.NativeActionSheetLambda1
import garravan.ui.components.NativeExpansionView
import garravan.ui.components.NativeMenuOrigin
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.reverb.InlineFineSeekTarget
import garravan.ui.reverb.NativeRangeExportPresentation
import garravan.ui.reverb.RangeEditTarget
import garravan.ui.reverb.ReverbIncidentsContentView
import garravan.ui.reverb.ReverbPermissionDeniedSheet
import garravan.ui.reverb.ReverbTileDeleteSheetContent
import garravan.ui.reverb.bindReverbTheme
import garravan.ui.reverb.createReverbActionSheet
import garravan.ui.reverb.inlineTrimBoundaryLimits
import garravan.ui.reverb.onboarding.NativeOnboardingPagerScrollOwner
import garravan.ui.unit.Velocity

/** Two-argument bound function references on [receiver], selected by [classId]. */
class DispatchReference(private val receiver: Any?, val classId: Byte) : (Any?, Any?) -> Any? {
    /**
     * The receiver type each branch casts to must match the id the instance was built with; a
     * mismatch throws ClassCastException on the first call.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p0: Any?, p1: Any?): Any? = when (classId.toInt()) {
        // Ids 0 to 3 are the same check: the expected identity string is compared with the
        // identity resolved from the open descriptor, and the Boolean from
        // fileDescriptorIdentityMatches is returned.
        0 -> {
            val identity = p0 as String
            val descriptor = p1 as FileDescriptor
            fileDescriptorIdentityMatches(identity, resolveFileDescriptorIdentity(descriptor))
        }
        1 -> {
            val identity = p0 as String
            val descriptor = p1 as FileDescriptor
            fileDescriptorIdentityMatches(identity, resolveFileDescriptorIdentity(descriptor))
        }
        2 -> {
            val identity = p0 as String
            val descriptor = p1 as FileDescriptor
            fileDescriptorIdentityMatches(identity, resolveFileDescriptorIdentity(descriptor))
        }
        3 -> {
            val identity = p0 as String
            val descriptor = p1 as FileDescriptor
            fileDescriptorIdentityMatches(identity, resolveFileDescriptorIdentity(descriptor))
        }
        // Ids 4 and 5 both forward to rangeRendered on the captured content view.
        4 -> {
            val state = p0 as RangeExportEditorState
            val presentation = p1 as NativeRangeExportPresentation
            (receiver as NativeCaptureContentView).rangeRendered(state, presentation)
            Unit
        }
        5 -> {
            val state = p0 as RangeExportEditorState
            val presentation = p1 as NativeRangeExportPresentation
            (receiver as NativeCaptureContentView).rangeRendered(state, presentation)
            Unit
        }
        // Queues a background delete of the given recordings and returns its Deferred. The
        // previous Deferred is read and the new one stored inside one synchronized block on
        // backgroundDeletes, so two callers cannot both pick up the same previous job; each new
        // block is given the one before it.
        6 -> {
            // RecordingRepository.deleteInBackground does this job (application context, queue,
            // completion clearing the slot).
            @Suppress("UNCHECKED_CAST")
            RecordingRepository.deleteInBackground(p0 as Context, p1 as List<RecordingEntity>)
        }
        // Runs the repository refresh task on Dispatchers.IO, starting the suspend block directly
        // on the caller's continuation.
        7 -> {
            val context = p0 as Context
            val continuation = p1 as Continuation<Any?>
            val refresh: suspend () -> Any? = {
                withContext(
                    Dispatchers.IO,
                    RecordingRepositoryRefreshTask(context, null) as suspend CoroutineScope.() -> Any?,
                )
            }
            refresh.startCoroutineUninterceptedOrReturn(continuation)
        }
        // Applies a progressive waveform snapshot to the coarse or the detail waveform, chosen by
        // the pass ordinal.
        8 -> {
            val pass = p0 as RangeWaveformPass
            val snapshot = p1 as ProgressiveWaveformSnapshot
            val editor = receiver as RangeExportEditorState
            val builtCount = snapshot.builtCount
            val values = snapshot.values
            when (pass.ordinal) {
                // A snapshot whose length differs from the current array is dropped. builtCount is
                // clamped to the array length, so 600 built of 512 values records 512 and a
                // negative count records 0.
                0 -> if (values.size == editor.coarseWaveform.size) {
                    editor.coarseWaveform = values
                    editor.coarseWaveformBuiltCount = builtCount.coerceIn(0, editor.coarseWaveform.size)
                }
                1 -> if (values.size == editor.detailWaveform.size) {
                    editor.detailWaveform = values
                    editor.detailWaveformBuiltCount = builtCount.coerceIn(0, editor.detailWaveform.size)
                }
                else -> throw NoWhenBranchMatchedException()
            }
            Unit
        }
        // Moves the chosen range endpoint to the given seconds. The target is selected first, then
        // adjustRangeEditTarget computes values from the current ones and the duration, and both
        // start and end are written back.
        9 -> {
            val target = p0 as RangeEditTarget
            val seconds = (p1 as Number).toFloat()
            val editor = receiver as RangeExportEditorState
            editor.selectTarget(target)
            val values = adjustRangeEditTarget(
                editor.currentEditValues(),
                target,
                seconds,
                editor.durationSeconds,
            ).values
            editor.startSeconds = values.startSeconds
            editor.endSeconds = values.endSeconds
            Unit
        }
        // Feeds the fine-seek shuttle to the preview controller during an ordinary scrub; all four
        // conditions must hold, and a zero duration skips the update.
        10 -> {
            val shuttleRate = (p0 as Number).toFloat()
            val shuttleSeconds = (p1 as Number).toFloat()
            val controller = receiver as NativeRecordingInlinePlayerController.Revision
            val bookkeeping = controller.playbackBookkeeping
            if (controller.isScrubbing && bookkeeping.fineSeekShuttleActive &&
                controller.ordinaryScrubStillCurrent() && controller.duration > 0
            ) {
                // Outside trim mode the shuttle always moves the playhead.
                val target = if (controller.trimMode) controller.fineSeekTarget else InlineFineSeekTarget.PLAYHEAD
                val previewController = controller.fineSeekPreviewController
                val fineSeekPosition = bookkeeping.fineSeekPosition
                val values = controller.currentInlineFineSeekValues()
                val duration = controller.duration
                val limits = inlineFineSeekLimits(duration, target)
                // Picks the value being moved by target ordinal: cursor, trim start or trim end.
                val currentMillis = when (target.ordinal) {
                    0 -> values.cursorMillis
                    1 -> values.startMillis
                    2 -> values.endMillis
                    else -> throw NoWhenBranchMatchedException()
                }
                // Projection works in milliseconds, so shuttleSeconds is multiplied by 1000 and
                // the result divided back; 0.25 s becomes 250 ms. The preview is bounded by the
                // trim range in seconds in trim mode, and otherwise by 0 and positive infinity.
                previewController.updateShuttle(
                    fineSeekPosition.project(
                        target,
                        currentMillis.toDouble(),
                        shuttleSeconds * 1000.0,
                        limits.first.toDouble(),
                        limits.last.toDouble(),
                    ) / 1000.0,
                    shuttleRate,
                    if (controller.trimMode) controller.trimStartMillis / 1000.0 else 0.0,
                    if (controller.trimMode) controller.trimEndMillis / 1000.0 else Double.POSITIVE_INFINITY,
                )
            }
            Unit
        }
        // Starts a waveform drag at x within width. Outside trim mode it goes ahead only when
        // beginOrdinaryScrub succeeds, and the playhead is then the target.
        11 -> {
            var target = InlineFineSeekTarget.PLAYHEAD
            val x = (p0 as Number).toFloat()
            val width = (p1 as Number).toFloat()
            val controller = receiver as NativeRecordingInlinePlayerController.Revision
            val bookkeeping = controller.playbackBookkeeping
            if (controller.trimMode || controller.beginOrdinaryScrub()) {
                val fineSeekPosition = bookkeeping.fineSeekPosition
                val seeks = bookkeeping.seeks
                fineSeekPosition.reset()
                // Whether to resume is decided before playback is paused, from the state as it
                // was. In trim mode, playing, a pending trim start or a queued resume all count;
                // otherwise the scrub authority's resumePlayback flag decides.
                val resumeAfterScrub = if (controller.trimMode) {
                    controller.isPlaying || controller.trimPlaybackStarting || seeks.resume
                } else {
                    controller.ordinaryScrubAuthority?.resumePlayback == true
                }
                controller.cancelPendingTrimStart()
                bookkeeping.resumeAfterScrub = resumeAfterScrub
                // The queued resume flag is cleared once its value has moved into
                // resumeAfterScrub.
                seeks.resume = false
                val playing = if (controller.trimMode) {
                    controller.isPlaying
                } else {
                    controller.ordinaryScrubAuthority?.resumePlayback == true
                }
                // A failure while pausing is swallowed so the scrub still starts; isPlaying is
                // forced to false either way.
                if (playing) {
                    try {
                        controller.pauseStartedMediaPlayer(true)
                    } catch (_: Throwable) {
                    }
                }
                controller.isPlaying = false
                controller.isScrubbing = true
                // The touch is clamped to the waveform, so x=150 on a width of 300 with a 60000 ms
                // duration gives 30000, and x beyond the width gives the full duration.
                val millis = ((x / width).coerceIn(0.0f, 1.0f) * controller.duration.toFloat()).toInt()
                // Touch slop of 24dp, converted to milliseconds along the waveform.
                var snapMillis: Int
                if (controller.trimMode) {
                    // With density 2, a duration of 60000 ms and a width of 1200 px this gives
                    // 2400 ms; it never drops below 1 ms.
                    snapMillis = (controller.hostView.resources.displayMetrics.density * 24.0f *
                        controller.duration.toFloat() / width).roundToInt()
                    if (snapMillis < 1) {
                        snapMillis = 1
                    }
                } else {
                    snapMillis = 0
                }
                if (controller.trimMode) {
                    val trimStartMillis = controller.trimStartMillis
                    val trimEndMillis = controller.trimEndMillis
                    val fineSeekTarget = controller.fineSeekTarget
                    require(fineSeekTarget != InlineFineSeekTarget.PLAYHEAD)
                    if (snapMillis < 0) {
                        snapMillis = 0
                    }
                    // Snaps to the nearer trim boundary within snapMillis, with trim start winning
                    // ties. With start 30000, end 33000, snap 2400 and a touch at 31000, toStart
                    // 1000 beats toEnd 2000 and TRIM_START is chosen. Beyond the snap distance the
                    // current target stays.
                    val toStart = abs(millis - trimStartMillis)
                    val toEnd = abs(millis - trimEndMillis)
                    target = if (toStart <= snapMillis && toStart <= toEnd) {
                        InlineFineSeekTarget.TRIM_START
                    } else if (toEnd <= snapMillis) {
                        InlineFineSeekTarget.TRIM_END
                    } else {
                        fineSeekTarget
                    }
                }
                // The waveform target mirrors the fine-seek target before the first move is
                // applied with the same x and width.
                controller.fineSeekTarget = target
                controller.waveformTarget = controller.fineSeekTarget
                controller.moveWaveform(x, width)
            }
            Unit
        }
        12 -> {
            val x = (p0 as Number).toFloat()
            val width = (p1 as Number).toFloat()
            (receiver as NativeRecordingInlinePlayerController.Revision).moveWaveform(x, width)
            Unit
        }
        // Sets one trim boundary to requestedMillis and returns true. It returns false with no
        // changes when trim input is not ready, the value is NaN or infinite, or no limits exist
        // for the target.
        13 -> {
            val target = p0 as InlineFineSeekTarget
            val requestedMillis = (p1 as Number).toDouble()
            val controller = receiver as NativeRecordingInlinePlayerController.Revision
            val values = controller.currentInlineFineSeekValues()
            val duration = controller.duration
            val inputReady = controller.trimBoundaryInputReady()
            val pause = controller::pauseInlinePlayback
            val limits = if (inputReady && requestedMillis.isFinite()) {
                inlineTrimBoundaryLimits(duration, target)
            } else {
                null
            }
            if (limits != null) {
                // The request is clamped to the limits before rounding, so 7200.4 with limits of 0
                // to 5000 becomes 5000; adjustInlineTrimTarget then derives both new boundaries
                // from it.
                val adjusted = adjustInlineTrimTarget(
                    values,
                    duration,
                    target,
                    requestedMillis.coerceIn(limits.first.toDouble(), limits.last.toDouble()).roundToInt(),
                )
                // Playback is paused before the boundaries change. Afterwards the trim error is
                // cleared and the player seeks to the millisecond of the selected target.
                pause()
                controller.fineSeekTarget = target
                controller.trimStartMillis = adjusted.startMillis
                controller.trimEndMillis = adjusted.endMillis
                controller.trimError = null
                controller.seekTo(controller.fineSeekTargetMillis(adjusted), false)
                true
            } else {
                false
            }
        }
        // Handles a failure reported by a capture input. A failure from an input that is no longer
        // the service's current one is ignored.
        14 -> {
            val input = p0 as CaptureIoCoordinator.Input
            val error = p1 as Throwable
            val service = receiver as ReverbService
            val captureIo = service.captureIo
            run capture@{
                if (captureIo.input !== input) return@capture
                // The owner ties recovery to the failed record and its continuity and release
                // generations; each later step passes it, so only this owner's record is released
                // or replaced.
                val owner = ReverbService.CaptureInputOperationOwner(
                    input.record,
                    input.continuityGeneration,
                    input.releaseGeneration,
                )
                // Only a NativeReadFailure with status -6 takes the restart path. That path must
                // run on the audio handler's looper, and it stops quietly if capture is no longer
                // continuing for this owner.
                if (error is NativeReadFailure && error.status == -6) {
                    check(service.audioHandler.looper == Looper.myLooper())
                    val generation = service.continuingCaptureGeneration(owner) ?: return@capture
                    try {
                        // Active chunks are sealed before the old record is released. A null from
                        // any continuingCaptureGeneration call means listening ended meanwhile,
                        // and the restart stops there.
                        service.sealActiveChunks()
                        if (service.continuingCaptureGeneration(owner) == null ||
                            !service.releaseAudioRecordIfOwned(owner) ||
                            service.continuingCaptureGeneration(owner) == null
                        ) {
                            return@capture
                        }
                        // Read buffers are prepared and a new AudioRecord is created; a null
                        // record counts as a disconnected input and goes to the failure handler.
                        service.prepareCaptureReadBuffersOnAudioThread()
                        val audioInput = service.createAudioRecord()
                            ?: throw IOException("Audio input disconnected")
                        // The new record is attached under listeningIntentLock only if the
                        // generation is still current, and that generation is stored with it;
                        // otherwise the record was never attached and is released as detached.
                        val attached = synchronized(service.listeningIntentLock) {
                            val current = service.continuingCaptureGeneration(owner)
                            if (current == null) {
                                false
                            } else {
                                service.audioRecord = audioInput
                                service.audioRecordGeneration = current
                                owner.input = audioInput
                                true
                            }
                        }
                        if (!attached) {
                            service.releaseDetachedAudioRecord(audioInput)
                            return@capture
                        }
                        // An uninitialized record fails the restart before recording is started.
                        if (audioInput.record.state != AudioRecord.STATE_INITIALIZED) {
                            throw IOException("Audio input disconnected")
                        }
                        if (service.continuingCaptureGeneration(owner) == null) {
                            service.releaseAudioRecordIfOwned(owner)
                            return@capture
                        }
                        // Policy observation is registered before startRecording and is activated
                        // only after queued capture starts, at the end.
                        service.registerCapturePolicyObservation(audioInput)
                        audioInput.record.startRecording()
                        // Frame counters restart from zero for the new record, and its timing is
                        // marked valid.
                        audioInput.framesRead = 0L
                        audioInput.lastReadFirstFrame = 0L
                        audioInput.timingValid = true
                        if (service.continuingCaptureGeneration(owner) == null) {
                            service.releaseAudioRecordIfOwned(owner)
                            return@capture
                        }
                        // If the record did not enter the recording state, the restart fails as a
                        // disconnect.
                        if (audioInput.record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            throw IOException("Audio input disconnected")
                        }
                        // Incident tracking is armed under the lock only while the generation is
                        // still current; if either condition fails, the record is released.
                        val armed = synchronized(service.listeningIntentLock) {
                            service.continuingCaptureGeneration(owner) != null &&
                                service.armCaptureIncidentTrackingOnAudioThread(true)
                        }
                        if (!armed) {
                            service.releaseAudioRecordIfOwned(owner)
                            return@capture
                        }
                        // The generation is read again under the lock and stored on the service; a
                        // null generation releases the record instead.
                        val generationKept = synchronized(service.listeningIntentLock) {
                            val current = service.continuingCaptureGeneration(owner)
                            if (current == null) {
                                false
                            } else {
                                service.audioRecordGeneration = current
                                true
                            }
                        }
                        if (!generationKept) {
                            service.releaseAudioRecordIfOwned(owner)
                            return@capture
                        }
                        // The last durability sync request time is set to now before queued
                        // capture restarts.
                        service.lastDurabilitySyncRequestNanos = System.nanoTime()
                        service.startQueuedCapture()
                        service.activateCapturePolicyObservation(audioInput)
                    } catch (e: Exception) {
                        val message = service.getString(R.string.audio_input_init_failed)
                        service.failListeningOnAudioThread(message, e, generation, owner)
                        return@capture
                    }
                    // Reached only after a successful restart, which is recorded as
                    // INPUT_RESTARTED at the time the failure was observed.
                    RecordingIncidentStore.recordCaptureInputObservation(
                        service,
                        error.observedAtMillis,
                        CaptureInputObservationReason.INPUT_RESTARTED,
                        null,
                    )
                } else if (input.storage.status().terminal == `CapturePcmRing$Terminal`.EXHAUSTED) {
                    // When the PCM ring has ended as EXHAUSTED, the error is logged as an incident
                    // and listening pauses as a persistence failure instead of failing.
                    RecordingIncidentStore.recordUnexpectedErrorInBackground(
                        service,
                        "Capture PCM backlog exhausted",
                        error,
                    )
                    service.pauseListeningAfterPersistenceFailure(
                        "capture backlog exhausted",
                        IOException(error.message, error),
                    )
                } else {
                    // Any other error fails listening with the current command generation.
                    val message = service.getString(R.string.audio_input_init_failed)
                    service.failListeningOnAudioThread(
                        message,
                        error,
                        service.listeningCommandGeneration.get(),
                        owner,
                    )
                }
            }
            Unit
        }
        // Applies the captured function to the silence sample state.
        15 -> {
            val state = p0 as SilenceSampleState
            (receiver as (SilenceSampleState) -> Unit)(state)
            Unit
        }
        // Reads frames from firstFrame on as little-endian PCM16 bytes, whatever the stored sample
        // format.
        16 -> {
            val format = PcmSampleFormat.PCM_16
            val firstFrame = (p0 as Number).toLong()
            val frames = (p1 as Number).toInt()
            val reader = receiver as RecordingPcm16Reader
            val validateRead = reader.validateRead
            val layout = reader.layout
            // The reader must be open. The range check is written as firstFrame <= frameCount -
            // frames so no sum can overflow; for example, frameCount 1000 and frames 200 allow
            // firstFrame up to 800.
            check(!reader.closed) { "Recording PCM reader is closed" }
            require(firstFrame >= 0L && frames >= 0 && firstFrame <= layout.frameCount - frames)
            // Keeps frameBytes * frames within Int, since that product sizes the byte array.
            require(frames <= Int.MAX_VALUE / layout.frameBytes)
            // Identity is checked before and after reading; a change at either point throws
            // IOException, so bytes are returned only when both checks pass.
            if (!validateRead()) {
                throw IOException("Recording identity changed while reading")
            }
            val flac = reader.flac
            // A present flac source supplies the bytes through its range call, which skips the
            // file read and the conversion.
            val bytes = if (flac != null) {
                flac.range(frames, firstFrame)
            } else {
                val size = layout.frameBytes * frames
                val raw = ByteArray(size)
                // The raw read starts at dataOffsetBytes plus firstFrame * frameBytes in the
                // channel.
                requireReadAt(reader.channel, firstFrame * layout.frameBytes + layout.dataOffsetBytes, raw, size)
                val sampleFormat = layout.sampleFormat
                // Data already in PCM16 is returned as read; other formats go into a fresh array
                // of two bytes per sample.
                if (sampleFormat == format) {
                    raw
                } else {
                    val samples = frames * layout.channelCount
                    val converted = ByteArray(samples * 2)
                    when (sampleFormat.ordinal) {
                        // Unsigned 8-bit into the high byte of little-endian PCM16.
                        0 -> for (index in 0 until size) {
                            // Low bytes stay zero, and the high byte gets 0 for 0x80, 127 for 0xFF
                            // and -128 for 0x00.
                            converted[index * 2 + 1] = ((raw[index].toInt() and 0xff) - 128).toByte()
                        }
                        1 -> error("PCM16 is copied directly")
                        // Four-byte samples are decoded as PCM_FLOAT and encoded again as PCM16 at
                        // two bytes each.
                        2 -> for (index in 0 until samples) {
                            PcmNormalizer.encodeSample(
                                converted,
                                index * 2,
                                PcmNormalizer.decodeSample(raw, index * 4, PcmSampleFormat.PCM_FLOAT),
                                format,
                            )
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    converted
                }
            }
            if (!validateRead()) {
                throw IOException("Recording identity changed while reading")
            }
            bytes
        }
        // Forwards the pointer event and pass to the captured pointer node.
        17 -> {
            val event = p0 as NativeDragPointerEvent
            val pass = p1 as NativePointerPass
            (receiver as NativeViewPhasePointerNode).dispatch(event, pass)
            Unit
        }
        // Shows, refreshes or dismisses the tile delete sheet for tilesOwner and target; a closed
        // sheet ignores every call.
        18 -> {
            val tilesOwner = p0 as NativeQuickSettingsTilesOwner
            val target = p1 as QuickSettingsTileDeleteTarget?
            val sheet = receiver as NativeSettingsTileDeleteSheet
            val anchor = sheet.anchor
            if (!sheet.closed) {
                val currentOwner = sheet.owner
                // A null target retires the sheet only when this owner holds it, so a sheet held
                // by another owner stays.
                if (target == null) {
                    if (currentOwner === tilesOwner) {
                        sheet.retire()
                    }
                } else if (currentOwner === tilesOwner && sheet.target === target) {
                    val environment = sheet.environment()
                    val dialog = sheet.dialog
                    if (dialog != null) {
                        bindReverbTheme(dialog, environment.theme)
                    }
                    sheet.content?.bind(environment)
                } else {
                    // Otherwise the old sheet is retired before the new owner and target are taken
                    // and a new action sheet is built.
                    sheet.retire()
                    sheet.owner = tilesOwner
                    sheet.target = target
                    val environment = sheet.environment()
                    val title = anchor.context.getString(R.string.tiles_ui_delete)
                    val confirm = DropdownGroupLambda0(tilesOwner, target, 13)
                    val actionSheet = createReverbActionSheet(anchor, environment.theme, title) { confirm() }
                    sheet.dialog = actionSheet
                    try {
                        val contentContext = actionSheet.contentContext
                        // The anchor must sit in a view tree with a lifecycle owner; otherwise
                        // requireNotNull throws and the catch below retires the sheet.
                        val lifecycleOwner = requireNotNull(anchor.findViewTreeLifecycleOwner())
                        val lifecycle = lifecycleOwner.lifecycle
                        val deleteContent = ReverbPermissionDeniedSheet(
                            actionSheet.context,
                            tilesOwner,
                            target,
                            environment,
                            NativeSettingsTileDeleteSheetLambda4(contentContext, 0),
                            lifecycle,
                            NativeSettingsTileDeleteSheetLambda4(contentContext, 1),
                            NativeActionSheetLambda1(actionSheet, 1),
                        )
                        val actions = deleteContent.actions as ReverbTileDeleteSheetContent
                        sheet.content = deleteContent
                        val accessibility = contentContext.accessibility
                        val body = actions.body
                        val actionLayout = actions.actions
                        // The text and action accessibility leases are stored on the sheet as they
                        // are created; the action lease is refreshed once before it is stored.
                        sheet.textLease = body.bindPlainTextAccessibility(
                            accessibility.cursor,
                            accessibility.geometry,
                            NativeSettingsTileDeleteSheetAccessibilityCallback(accessibility, deleteContent, 0),
                            NativeSettingsTileDeleteSheetAccessibilityCallback(accessibility, deleteContent, 1),
                        )
                        val actionsLease = NativePageTextAccessibilityOwner(
                            actionLayout,
                            accessibility.cursor,
                            accessibility.geometry,
                            NativeActionSheetAccessibilityCallback(accessibility, 2),
                            NativeActionSheetAccessibilityCallback(accessibility, 1),
                        )
                        actionsLease.refresh()
                        sheet.actionsLease = actionsLease
                        val contentBody = actions.body
                        // The content is set with hit regions for the body and the actions, focus
                        // observation starts, and only then is the sheet shown.
                        actionSheet.setContent(
                            contentBody,
                            actionLayout,
                            listOf(
                                sheet.accessibilityHit(contentContext, contentBody),
                                sheet.accessibilityHit(contentContext, actionLayout),
                            ),
                        )
                        sheet.focusLease = sheet.observeSheetFocus(actionSheet, deleteContent)
                        actionSheet.show()
                    } catch (e: Throwable) {
                        try {
                            sheet.retire()
                        } catch (e1: Throwable) {
                            if (e1 !== e) {
                                e.addSuppressed(e1)
                            }
                        }
                        throw e
                    }
                }
            }
            Unit
        }
        // Long-click on a recording row. Unknown ids do nothing, and the menu origin is kept only
        // when the row is attached.
        19 -> {
            val recordingId = p0 as String
            val origin = p1 as NativeMenuOrigin
            val screen = receiver as ReverbLibraryScreenContent
            val entity = screen.currentRecording(recordingId)
            if (entity != null) {
                val row = screen.list.attachedRecordingAnchor(recordingId)
                screen.pointerMenuOrigin = if (row != null) SlotHolder3(recordingId, row, origin) else null
                screen.owner.longClick(entity)
            }
            Unit
        }
        // Feeds the range editor's shuttle to the preview. With no limits for the last target its
        // value is passed unchanged; otherwise it is projected within the limits. The preview is
        // bounded by the current start and end seconds.
        20 -> {
            val shuttleRate = (p0 as Number).toFloat()
            val shuttleSeconds = (p1 as Number).toFloat()
            val editor = receiver as RangeExportEditorState
            if (editor.fineAdjustShuttleActive) {
                val previewController = editor.previewController
                val fineSeekPosition = editor.fineSeekPosition
                val values = editor.currentEditValues()
                val lastTarget = editor.lastTarget
                val duration = editor.durationSeconds
                val limits = rangeEndpointLimits(duration, lastTarget)
                previewController.updateShuttle(
                    if (limits == null) {
                        editTargetValue(values, lastTarget)
                    } else {
                        fineSeekPosition.project(
                            lastTarget,
                            editTargetValue(values, lastTarget).toDouble(),
                            shuttleSeconds.toDouble(),
                            limits.start.toDouble(),
                            limits.endInclusive.toDouble(),
                        )
                    },
                    shuttleRate,
                    editor.startSeconds,
                    editor.endSeconds,
                )
            }
            Unit
        }
        // Advances the expansion animation by one frame; a closed view does nothing.
        21 -> {
            val frameTimeNanos = (p0 as Number).toLong()
            val durationScale = (p1 as Number).toFloat()
            val view = receiver as NativeExpansionView
            if (!view.closed) {
                val measuredSize = view.motion.measuredSize
                val motion = view.motion
                if (motion.running) {
                    require(durationScale >= 0.0f) { "negative scale factor" }
                    // The first frame seen becomes the start time.
                    val startNanos = motion.start ?: frameTimeNanos.also { motion.start = it }
                    var playTime = frameTimeNanos - startNanos
                    // Elapsed time is divided by the duration scale, so with start 1000000 ns,
                    // frame 17000000 ns and scale 2, playTime is 8000000 ns. Scale 0 leaves it
                    // undivided and passes true to each frame call.
                    if (durationScale != 0.0f) {
                        playTime = (playTime.toDouble() / durationScale).roundToLong()
                    }
                    motion.playTime = playTime
                    motion.size?.frame(playTime, durationScale == 0.0f)
                    motion.fade?.frame(motion.playTime, durationScale == 0.0f)
                    // When the frames end the run, the value snaps to the target, and start and
                    // playTime reset for the next run.
                    if (!motion.running) {
                        motion.current = motion.target
                        motion.start = null
                        motion.playTime = 0L
                    }
                }
                // Publishing happens on every frame; layout is requested only when the measured
                // size read before the frame has changed.
                view.publish()
                if (measuredSize != view.motion.measuredSize) {
                    view.requestLayout()
                }
            }
            Unit
        }
        // Ids 22 and 23 forward to the receiver and return its result.
        22 -> {
            val occurredAt = (p0 as Number).toLong()
            val message = p1 as String
            (receiver as ReverbIncidentsContentView).selectErrorOccurrences(occurredAt, message)
        }
        23 -> {
            val view = p0 as View
            val offset = (p1 as Number).toFloat()
            (receiver as NativeActionSheetAccessibility).sourceNode(view, offset)
        }
        else -> {
            // The velocity argument is only type-checked. The pager is stopped with zero velocity,
            // started directly on the continuation, so the result may be COROUTINE_SUSPENDED.
            p0 as Velocity
            val continuation = p1 as Continuation<Any?>
            val scrollOwner = receiver as NativeOnboardingPagerScrollOwner
            val stopped: suspend () -> Any? = { scrollOwner.stopped(Velocity.Zero) }
            stopped.startCoroutineUninterceptedOrReturn(continuation)
        }
    }
}
