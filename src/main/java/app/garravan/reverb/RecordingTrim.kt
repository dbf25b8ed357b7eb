/*
 * Gathers helpers for the recording screens: closing and retiring a child resource once under a
 * shared lock, encoding a silence calibration histogram to a versioned text marker and back,
 * limiting trim range endpoints, building user-facing deletion, rename and trim failure messages,
 * and applying the app theme to the system night mode. The central path is
 * saveTrimmedRecordingCopy. It holds a per-recording mutation token and picks frame rounding
 * through recordingTrimFrameRounding. It then either copies WAV frames directly or falls back to a
 * format conversion, and registers the copy in the catalog. Deletion messages are chosen by the
 * ordinal of RecordingDeletionFailureReason, so they depend on that enum's declaration order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.garravan.reverb

import android.app.UiModeManager
import android.content.Context
import android.os.Build

import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableState

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.nextDown
import kotlin.ranges.ClosedFloatingPointRange

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import garravan.ui.common.DropdownGroupKt.formatDurationInput
import garravan.ui.components.NativeThemeMode
import garravan.ui.reverb.RangeEditTarget

/**
 * Closes the child held in the shared reference at most once across callers. A null child returns
 * without touching the flag, so a later call can still close a child set afterwards; otherwise
 * only the caller that flips closing from false to true closes it.
 */
internal fun createBufferedExportWorkCloseChildOnce(
    child: Ref.ObjectRef<Closeable?>,
    closing: AtomicBoolean,
    reportFailure: (Throwable) -> Unit
) {
    val buffer = child.element ?: return
    if (!closing.compareAndSet(false, true)) return
    try {
        buffer.close()
    } catch (failure: Exception) {
        // Close failures go to reportFailure, and runCatching drops any exception that
        // reportFailure itself throws, so a failed close never surfaces as an Exception from this
        // function.
        runCatching { reportFailure(failure) }
    }
}

/**
 * Marks the work stopped, releases waiters on retired, then closes the child outside the lock, so
 * a slow close never holds lifecycleLock.
 */
internal fun createBufferedExportWorkRetire(
    lifecycleLock: Any,
    retired: CountDownLatch,
    reportFailure: (Throwable) -> Unit,
    stopCalled: Ref.BooleanRef,
    child: Ref.ObjectRef<Closeable?>,
    closeChild: (Closeable) -> Unit
) {
    // Takes ownership of the child under the lock so it is closed at most once.
    val ownedChild = synchronized(lifecycleLock) {
        stopCalled.element = true
        // Clearing the reference in the same lock hold means any other retire call that takes the
        // lock afterwards sees null and skips closing.
        child.element.also { child.element = null }
    }
    // The latch is counted down before the close, so threads waiting on retired may continue while
    // closeChild is still running.
    retired.countDown()
    if (ownedChild != null) {
        try {
            closeChild(ownedChild)
        } catch (failure: Exception) {
            runCatching { reportFailure(failure) }
        }
    }
}

/**
 * Upper bound on marker length, checked both when encoding and before decoding.
 */
internal const val MAXIMUM_SILENCE_CALIBRATION_MARKER_CHARACTERS = 2_048

/**
 * Produces eight ';'-separated fields in this order: the format version "1", the input sample
 * rate, the storage codes for sample format, channel mode and source, the route flag as 1 or 0,
 * the measured sample rate, and the peaks joined with ','. decodeSilenceCalibrationHistogram
 * expects exactly this order.
 */
internal fun encodeSilenceCalibrationHistogram(histogram: SilenceCalibrationHistogram): String {
    // Validation runs first, so an invalid histogram throws before any text is built.
    histogram.validate()
    val input = histogram.input
    return listOf(
        "1",
        input.sampleRate.toString(),
        input.sampleFormat.storageCode.toString(),
        requireNotNull(input.channelMode).storageCode.toString(),
        requireNotNull(input.source).storageCode.toString(),
        (if (requireNotNull(input.route).storageCode) 1 else 0).toString(),
        histogram.measuredSampleRate.toString(),
        histogram.peaks.joinToString(",") { it.toString() }
    ).joinToString(";").also {
        // An over-long result throws IllegalArgumentException rather than being truncated, so
        // every marker written here passes the decoder's length check.
        require(it.length <= MAXIMUM_SILENCE_CALIBRATION_MARKER_CHARACTERS)
    }
}

/**
 * Returns null for any malformed marker instead of throwing. That covers a wrong field count or
 * version, unknown storage codes, unparsable numbers (NumberFormatException is an
 * IllegalArgumentException), a peak count other than 96, and a histogram that fails validate.
 */
internal fun decodeSilenceCalibrationHistogram(value: String?): SilenceCalibrationHistogram? {
    if (value == null || value.length > MAXIMUM_SILENCE_CALIBRATION_MARKER_CHARACTERS) return null
    return try {
        val parts = value.split(';')
        // A marker with any other leading version, such as "2;...", is rejected here, so a layout
        // change needs a new version and a matching decode branch.
        require(parts.size == 8 && parts[0] == "1")
        val sampleRate = parts[1].toInt()
        val sampleFormat = PcmSampleFormat.fromStorageCode(parts[2].toInt())
            ?: throw IllegalArgumentException()
        val channelMode = ChannelMode.fromStorageCode(parts[3].toInt())
            ?: throw IllegalArgumentException()
        val source = AudioSourceMode.entries.firstOrNull { it.storageCode == parts[4].toInt() }
            ?: throw IllegalArgumentException()
        val route = InputRouteMode.fromStorageCode(parts[5].toInt())
            ?: throw IllegalArgumentException()
        val input = SilenceCalibrationInput(sampleRate, source, channelMode, route, sampleFormat)
        // An empty peaks field splits into one empty string, so it fails the size check rather
        // than decoding to no peaks.
        val peaks = parts[7].split(',')
        require(peaks.size == 96)
        val measuredSampleRate = parts[6].toInt()
        SilenceCalibrationHistogram(
            input = input,
            measuredSampleRate = measuredSampleRate,
            peaks = peaks.map { it.toFloat() }
        ).also(SilenceCalibrationHistogram::validate)
    } catch (ignored: IllegalArgumentException) {
        null
    }
}

/**
 * Returns null for a non-finite or non-positive duration. Both ranges keep minimumSpan clear of
 * the opposite end of the recording: for a 10 s duration the ordinal 0 target gets 0..9.95 and the
 * ordinal 1 target gets 0.05..10.
 */
fun rangeEndpointLimits(duration: Float, target: RangeEditTarget): ClosedFloatingPointRange<Float>? {
    if (!duration.isFinite() || duration <= 0f) return null
    // Keeps the endpoints at least this far apart.
    val minimumSpan = min(0.05f, duration)
    // Branches on ordinal, so the result depends on the declaration order of RangeEditTarget.
    return when (target.ordinal) {
        0 -> {
            val upper = duration - minimumSpan
            // For very large durations, subtracting 0.05 can round back to duration itself;
            // nextDown then keeps the upper bound strictly below duration.
            0f..(if (upper < duration) upper else duration.nextDown())
        }
        1 -> minimumSpan..duration
        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * Builds the text shown after a deletion batch. With more than one recording it produces a summary
 * with counts, up to two failed names and deduplicated short reasons, one item per line. Otherwise
 * each failed recording gets a full message. A recording counts as failed when its outcome is
 * false, null or missing and its index is not in consentIndices.
 */
fun recordingDeletionBatchFailureMessage(
    context: Context,
    recordings: List<RecordingEntity>,
    result: RecordingDeletionBatchResult
): String {
    val cleanupFailure = result.cleanupFailure
    val cleanupFailed = result.cleanupFailed
    val outcomes = result.outcomes
    val consentIndices = result.consentIndices
    val failures = result.failures
    val fallbackReason = RecordingDeletionFailureReason.CATALOG_UNAVAILABLE
    val cleanupReason = RecordingDeletionFailureReason.METADATA_CLEANUP
    if (recordings.size > 1) {
        val names = recordings.map { it.displayName }
        val failedIndices = names.indices.filter {
            outcomes.getOrNull(it).let { o -> o == null || o.kind == DeletionDispositionKind.RETAINED } && it !in consentIndices
        }
        // LinkedHashSet keeps first-seen order and drops duplicate reasons; a failed index with no
        // recorded failure is reported as CATALOG_UNAVAILABLE.
        val reasons = failedIndices.mapTo(LinkedHashSet()) { failures[it]?.reason ?: fallbackReason }
        if (cleanupFailed) reasons.add(cleanupReason)
        // take(names.size) ignores any outcomes beyond the recording list.
        val deletedCount = outcomes.take(names.size).count { it.kind != DeletionDispositionKind.RETAINED }
        val failedCount = failedIndices.size
        val consentCount = names.indices.count { it in consentIndices }
        // Shows at most two single-line, shortened names of failed recordings.
        val previewNames = failedIndices.take(2).map { index ->
            val name = names[index].replace('\n', ' ').replace('\r', ' ')
            // Names over 48 characters become 45 characters plus "...", so a preview name is never
            // longer than 48.
            if (name.length > 48) name.take(45) + "..." else name
        }
        // With five failed recordings, two names are shown and hiddenCount is 3; with two or fewer
        // it is 0 and no suffix is added.
        val hiddenCount = (failedIndices.size - 2).coerceAtLeast(0)
        val lines = mutableListOf(
            context.getString(R.string.delete_batch_counts, deletedCount, failedCount, consentCount)
        )
        if (previewNames.isNotEmpty()) {
            val more = if (hiddenCount > 0) context.getString(R.string.delete_batch_more, hiddenCount) else ""
            lines.add(previewNames.joinToString(", ") + more)
        }
        val shortReasons = reasons.map { reason ->
            context.getString(
                when (reason.ordinal) {
                    0 -> R.string.delete_short_busy
                    1 -> R.string.delete_short_catalog
                    2 -> R.string.delete_short_changed
                    3 -> R.string.delete_short_identity_unverified
                    4 -> R.string.delete_short_verification
                    5 -> R.string.delete_short_journal
                    6 -> R.string.delete_short_storage
                    7 -> R.string.delete_short_permission
                    8 -> R.string.delete_short_consent
                    9 -> R.string.delete_short_provider
                    10 -> R.string.delete_short_metadata
                    11 -> R.string.delete_short_unknown
                    else -> throw NoWhenBranchMatchedException()
                }
            )
        }.toMutableSet()
        // Causes come from every recorded failure, not only the failed indices, plus the cleanup
        // failure; storage-related causes add short reasons such as space or read-only.
        val causes = failures.values.mapNotNull { it.cause } + listOfNotNull(cleanupFailure)
        val storageReasons = causes.map { appFailureDetail(it).reason }.filterTo(LinkedHashSet()) {
            it == AppFailureReason.SPACE || it == AppFailureReason.READ_ONLY ||
                it == AppFailureReason.PERMISSION || it == AppFailureReason.BUSY
        }
        for (reason in storageReasons) {
            val resource = when (reason) {
                AppFailureReason.PERMISSION -> R.string.delete_short_permission
                AppFailureReason.SPACE -> R.string.delete_short_space
                AppFailureReason.READ_ONLY -> R.string.delete_short_readonly
                AppFailureReason.BUSY -> R.string.delete_short_busy
                else -> null
            }
            // Because shortReasons is a set of strings, a busy or permission text already added
            // from a deletion reason is not repeated.
            if (resource != null) shortReasons.add(context.getString(resource))
        }
        lines.add(shortReasons.joinToString("; "))
        // Blank lines, such as an empty reasons line, are dropped before joining.
        return lines.filter { it.isNotBlank() }.joinToString("\n")
    }
    // This path covers a single recording and an empty list; a missing name becomes an empty
    // string and a missing failure falls back to CATALOG_UNAVAILABLE.
    val messages = recordings.indices.mapNotNull { index ->
        if (outcomes.getOrNull(index).let { o -> o != null && o.kind != DeletionDispositionKind.RETAINED } || index in consentIndices) {
            null
        } else {
            val name = recordings.getOrNull(index)?.displayName ?: ""
            val failure = failures[index] ?: RecordingDeletionFailure(fallbackReason)
            val reason = failure.reason
            var message = context.getString(
                when (reason.ordinal) {
                    0 -> R.string.delete_error_busy
                    1 -> R.string.delete_error_catalog
                    2 -> R.string.delete_error_changed
                    3 -> R.string.delete_error_identity_unverified
                    4 -> R.string.delete_error_verification
                    5 -> R.string.delete_error_journal
                    6 -> R.string.delete_error_storage
                    7 -> R.string.delete_error_permission
                    8 -> R.string.delete_error_consent
                    9 -> R.string.delete_error_provider
                    10 -> R.string.delete_error_metadata
                    11 -> R.string.delete_error_unexpected
                    else -> throw NoWhenBranchMatchedException()
                }
            )
            // The metadata-cleanup reason is not tied to one recording, so only other reasons are
            // prefixed with the recording name.
            if (reason != cleanupReason) {
                message = context.getString(R.string.delete_error_target, name, message)
            }
            val cause = failure.cause
            if (cause != null) {
                message = context.actionableErrorMessage(message, cause)
            }
            message
        }
    }.toMutableList()
    // The batch-level cleanup failure adds one more metadata message, combined with its cause when
    // one is known.
    if (cleanupFailed) {
        val message = context.getString(
            when (cleanupReason.ordinal) {
                0 -> R.string.delete_error_busy
                1 -> R.string.delete_error_catalog
                2 -> R.string.delete_error_changed
                3 -> R.string.delete_error_identity_unverified
                4 -> R.string.delete_error_verification
                5 -> R.string.delete_error_journal
                6 -> R.string.delete_error_storage
                7 -> R.string.delete_error_permission
                8 -> R.string.delete_error_consent
                9 -> R.string.delete_error_provider
                10 -> R.string.delete_error_metadata
                11 -> R.string.delete_error_unexpected
                else -> throw NoWhenBranchMatchedException()
            }
        )
        messages.add(
            if (cleanupFailure != null) context.actionableErrorMessage(message, cleanupFailure) else message
        )
    }
    // distinct removes repeated identical messages; if nothing remains, the catalog error text is
    // returned, so the caller never gets an empty message.
    val text = messages.distinct().joinToString("\n")
    return if (text.isBlank()) context.getString(R.string.delete_error_catalog) else text
}

/**
 * Builds the failure for a rename whose write consent did not go through. The message depends on
 * whether the host retired. The throwable is definiteFailure when given, otherwise a
 * SecurityException carrying cause. The rejection is kept only when suppressRejection is false and
 * no definite failure is present.
 */
fun recordingRenameConsentFailure(
    cause: Throwable?,
    rejection: RecordingRenameConsentRejection,
    suppressRejection: Boolean,
    definiteFailure: Throwable?
): RecordingRenameDefiniteFailure {
    val message = if (rejection == RecordingRenameConsentRejection.HOST_RETIRED) {
        "Rename permission request was cancelled"
    } else {
        "Write permission was not granted for this rename"
    }
    return RecordingRenameDefiniteFailure(
        message,
        definiteFailure ?: SecurityException(message, cause),
        if (suppressRejection || definiteFailure != null) null else rejection
    )
}

/**
 * Both inputs must be non-negative, so the only possible overflow is past Long.MAX_VALUE; for
 * example Long.MAX_VALUE - 10 with an offset of 20 returns Long.MAX_VALUE.
 */
fun recordingTimestampWithOffset(timestampMillis: Long, offsetMillis: Long): Long {
    require(timestampMillis >= 0L) { "Recording timestamp must be non-negative" }
    require(offsetMillis >= 0L) { "Recording timestamp offset must be non-negative" }
    // Saturates instead of overflowing.
    return if (timestampMillis > Long.MAX_VALUE - offsetMillis) Long.MAX_VALUE else timestampMillis + offsetMillis
}

/**
 * A WAV capacity failure gets a message with the longest allowed duration in whole seconds,
 * truncated: 90_500 ms becomes 90. Every other failure goes through actionableErrorMessage with
 * the generic trim text.
 */
internal fun recordingTrimFailureMessage(context: Context, failure: Throwable): String =
    if (failure is RecordingOutputCapacityException && failure.format == ExportFormat.WAV) {
        context.getString(
            R.string.trim_wav_limit,
            formatDurationInput(failure.maximumDurationMillis / 1_000L)
        )
    } else {
        context.actionableErrorMessage(context.getString(R.string.trim_failed), failure)
    }

/**
 * FLOOR is chosen when the output is FLAC, when the source name ends in ".flac" in any letter case
 * (for example "take.FLAC"), or when sourceIsFlac is set; otherwise NEAREST.
 * saveTrimmedRecordingCopy uses this choice to pick between format conversion and a direct WAV
 * copy.
 */
fun recordingTrimFrameRounding(
    format: ExportFormat,
    sourceDisplayName: String,
    sourceIsFlac: Boolean
): RecordingFrameRounding = if (
    format == ExportFormat.FLAC || sourceDisplayName.endsWith(".flac", ignoreCase = true) || sourceIsFlac
) {
    RecordingFrameRounding.FLOOR
} else {
    RecordingFrameRounding.NEAREST
}

/**
 * Reads the current value from a parcelable Compose snapshot state, either the object or the int
 * kind; any other input, including null, yields null.
 */
fun released012StateValue(state: Any?): Any? = when (state) {
    is ParcelableSnapshotMutableState<*> -> state.value
    is ParcelableSnapshotMutableIntState -> state.intValue
    else -> null
}

/**
 * A null observation never matches. Display name, provider identity (null is passed as an empty
 * string on both sides), file key and copy digest must all agree.
 */
fun renameConsentObservationMatches(
    expected: MediaStoreRenameObservation,
    observed: MediaStoreRenameObservation?
): Boolean {
    val expectedFingerprint = expected.fingerprint
    if (observed == null) return false
    val observedFingerprint = observed.fingerprint
    return expected.displayName == observed.displayName &&
        providerRecordingIdentityMatches(
            expectedFingerprint.providerIdentity ?: "",
            observedFingerprint.providerIdentity ?: ""
        ) &&
        expectedFingerprint.fileKey == observedFingerprint.fileKey &&
        copyDigestMatches(expectedFingerprint.digest, observedFingerprint.digest)
}

/**
 * Does nothing below Android S_V2. When the application's displayNightObserver is present, the
 * chosen mode maps to the matching UiModeManager night mode. When it is absent, or the context is
 * not a ReverbApplication, automatic night mode is applied.
 */
internal fun applyLaunchThemeMode(context: Context, mode: AppThemeMode) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) return
    val application = context.applicationContext as? ReverbApplication
    // Without a display night observer the application night mode is reset to automatic.
    val nightMode = if (application?.displayNightObserver != null) {
        when (mode) {
            AppThemeMode.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
            AppThemeMode.LIGHT -> UiModeManager.MODE_NIGHT_NO
            AppThemeMode.DARK -> UiModeManager.MODE_NIGHT_YES
        }
    } else {
        UiModeManager.MODE_NIGHT_AUTO
    }
    // A missing UiModeManager makes requireNotNull throw IllegalArgumentException. The
    // RuntimeException catch swallows that along with any failure of setApplicationNightMode, so
    // applying the theme never fails the caller.
    try {
        requireNotNull(context.getSystemService(UiModeManager::class.java)) { "UiModeManager unavailable" }
            .setApplicationNightMode(nightMode)
    } catch (ignored: RuntimeException) {
    }
}

/**
 * Maps each app theme mode to the native mode of the same name.
 */
fun AppThemeMode.toNativeThemeMode(): NativeThemeMode = when (this) {
    AppThemeMode.SYSTEM -> NativeThemeMode.SYSTEM
    AppThemeMode.LIGHT -> NativeThemeMode.LIGHT
    AppThemeMode.DARK -> NativeThemeMode.DARK
}

/**
 * Saves a trimmed copy of recording and returns the registered entity. It holds a per-recording
 * token from recordingMutations for the whole call and releases it in finally. While one trim
 * runs, a second trim of the same recording fails with IOException. Any Exception is reported and
 * rethrown.
 */
internal suspend fun saveTrimmedRecordingCopy(
    context: Context,
    recording: RecordingEntity,
    startMillis: Int,
    endMillis: Int
): RecordingEntity {
    val appContext = context.applicationContext
    var operationToken: RecordingOperationToken? = null
    return try {
        // tryBegin runs inside the try, so when it returns null the token stays null and finally
        // does not release another operation's token.
        operationToken = recordingMutations.tryBegin(recording.id)
            ?: throw IOException("Trim is already in progress for this recording")
        // NonCancellable means cancelling the caller does not interrupt the write and catalog
        // registration once they have started.
        withContext(Dispatchers.IO + NonCancellable) {
            val outputFormat = RecorderPreferences.getConfiguredOutputFormat(appContext)
            // sourceIsFlac is false here, so only the configured format and the file name choose
            // the path; FLOOR goes straight to conversion.
            val rounding = recordingTrimFrameRounding(
                outputFormat,
                recording.displayName,
                false
            )
            val conversion = if (rounding == RecordingFrameRounding.FLOOR) {
                writeConvertedRecordingCopy(
                    context = appContext,
                    entity = recording,
                    format = outputFormat,
                    compression = RecorderPreferences.getConfiguredFlacCompression(appContext),
                    startMillis = startMillis.toLong(),
                    endMillis = endMillis.toLong(),
                    suffix = " trim",
                )
            } else {
                // A blank fileIdentity, or a range whose end is not after its start, fails here
                // before any channel is opened.
                if (recording.fileIdentity.isBlank()) {
                    throw IOException("Recording identity is unavailable for trim")
                }
                if (startMillis < 0 || endMillis <= startMillis) {
                    throw IOException("Invalid trim range")
                }
                // Copies the WAV frames directly; falls back to a conversion when the source is not plain WAV.
                withRecordingWavChannelIdentityGuard(
                    context = appContext,
                    recording = recording,
                    readFailureCleanup = RecordingReadCleanup.Propagate
                ) { channel, checkIdentityPreservesDeviceIdentity ->
                    if (channel.channelHasFlac()) null else {
                        // Returning null from the guard block is what makes the ?: below run
                        // writeConvertedRecordingCopy.
                        val source = readWavPcmLayout(channel) ?: return@withRecordingWavChannelIdentityGuard null
                        // The start is clamped to 0..frameCount-1 and the end to
                        // startFrame+1..frameCount, so the copy holds at least one frame and never
                        // runs past the source. With 1000 source frames and an end that maps to
                        // frame 1200, endExclusive becomes 1000.
                        val startFrame = recordingFrameAtMillis(
                            startMillis.toLong(),
                            source.sampleRate,
                            RecordingFrameRounding.NEAREST
                        ).coerceIn(0L, source.frameCount - 1)
                        val endExclusive = recordingFrameAtMillis(
                            endMillis.toLong(),
                            source.sampleRate,
                            RecordingFrameRounding.NEAREST
                        ).coerceIn(startFrame + 1, source.frameCount)
                        val frameCount = endExclusive - startFrame
                        if (frameCount <= 0L) {
                            throw IOException("Trim range contains no audio")
                        }
                        val availableFrames = RecorderPreferences.exportFrameLimit(
                            sampleRate = source.sampleRate,
                            channelCount = source.channelCount,
                            codec = ExportCodec.PCM_16,
                            format = ExportFormat.WAV,
                            sampleFormat = source.sampleFormat
                        )
                        // These require checks throw IllegalArgumentException when the layout or
                        // the clamped range is inconsistent, before any output is written.
                        require(
                            source.sampleRate > 0 &&
                                source.frameCount > 0L &&
                                availableFrames >= 0L
                        )
                        require(
                            startFrame >= 0L &&
                                frameCount > 0L &&
                                startFrame <= source.frameCount - frameCount
                        )
                        // The reported limit is availableFrames * 1000 / sampleRate; for example,
                        // 96_000_000 frames at 48_000 Hz give 2_000_000 ms, which
                        // recordingTrimFailureMessage shows in seconds.
                        if (frameCount > availableFrames) {
                            throw RecordingOutputCapacityException(
                                ExportFormat.WAV,
                                availableFrames * 1_000L / source.sampleRate
                            )
                        }
                        val range = RecordingConversionPlan(
                            startFrame, frameCount, source.sampleFormat
                        )
                        // The new name takes the source name without its last extension, or
                        // "Reverb" if that is blank, adds " trim", and ends with exactly one
                        // ".wav".
                        val sourceName = recording.displayName.substringBeforeLast('.').trim()
                        val proposedName = generatedRecordingDisplayName(
                            sourceName.ifBlank { "Reverb" },
                            " trim",
                            ".wav",
                            true
                        ).removeSuffix(".wav") + ".wav"
                        // The copy's timestamp moves forward by the trimmed-off start: startFrame
                        // 72_000 at 48_000 Hz adds 1_500 ms.
                        val timestamp = recordingTimestampWithOffset(
                            recording.startedAtMillis,
                            startFrame * 1_000L / source.sampleRate
                        )
                        writeVerifiedRecordingFrameCopy(
                            context = appContext,
                            channel = channel,
                            layout = source,
                            flac = false,
                            plan = range,
                            displayName = proposedName,
                            startedAtMillis = timestamp,
                            format = ExportFormat.WAV,
                            quality = 0,
                            checkInterrupted = { checkIdentityPreservesDeviceIdentity() },
                            publish = { target, proof -> finalizeOutputTarget(appContext, target, proof) },
                        )
                    }
                } ?: writeConvertedRecordingCopy(
                    context = appContext,
                    entity = recording,
                    format = outputFormat,
                    compression = RecorderPreferences.getConfiguredFlacCompression(appContext),
                    startMillis = startMillis.toLong(),
                    endMillis = endMillis.toLong(),
                    suffix = " trim",
                )
            }
            // A catalog registration failure that
            // catalogRegistrationFailureAllowsVerifiedSaveSuccess accepts is reported, and the
            // written copy is returned unregistered; any other failure propagates.
            try {
                RecordingRepository.registerWithCopyOwner(conversion, appContext)
            } catch (failure: Exception) {
                if (!catalogRegistrationFailureAllowsVerifiedSaveSuccess(failure)) throw failure
                reportUnexpectedRecordingOperationFailure(appContext, "Trim recording catalog", failure)
                conversion
            }
        }
    } catch (failure: Exception) {
        // Every failure, including the already-in-progress IOException, is reported under "Trim
        // recording" and rethrown to the caller.
        reportUnexpectedRecordingOperationFailure(appContext, "Trim recording", failure)
        throw failure
    } finally {
        operationToken?.let { recordingMutations.finish(it) }
    }
}
