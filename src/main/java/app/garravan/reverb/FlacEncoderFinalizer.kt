package app.garravan.reverb

import java.io.IOException
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.os.UserManager
import android.provider.Settings
import java.io.InterruptedIOException
import java.util.UUID

internal class FlacEncoderFinalizer {
    var closed = false

    fun close(
        sourceFailure: Throwable?,
        signalEnd: () -> Unit,
        eos: () -> Boolean,
        drain: () -> Boolean,
        finalize: () -> Unit,
        releaseCodec: () -> Unit,
        closeOutput: () -> Unit,
        nanoTime: () -> Long = System::nanoTime
    ) {
        if (closed) return
        closed = true
        var failure: Throwable? = sourceFailure?.let { IOException("FLAC write failed; preserving unverified staging without finalization", it) }
        if (failure === null) try {
            checkFlacExportNotInterrupted(); signalEnd()
            var deadline = nanoTime() + 30_000_000_000L
            // The deadline is extended whenever the encoder makes progress.
            while (!eos()) { checkFlacExportNotInterrupted(); val drained = drain(); checkFlacExportNotInterrupted(); if (drained) deadline = nanoTime() + 30_000_000_000L; if (nanoTime() > deadline) throw IOException("FLAC finalization timed out") }
            checkFlacExportNotInterrupted(); finalize()
        } catch (exception: Throwable) { failure = exception }
        try { releaseCodec() } catch (exception: Throwable) { if (failure === null) failure = exception else if (exception !== failure) failure.addSuppressed(exception) }
        try { closeOutput() } catch (exception: Throwable) { if (failure === null) failure = exception else if (exception !== failure) failure.addSuppressed(exception) }
        failure?.let { throw it }
    }
}

/*
 * Top-level helpers for the recorder app: a cancellation check for FLAC export, a resumable
 * chunked scan of recordings, and building and consuming the intent that opens a saved recording.
 * The quick-save tile gets rounding and unit selection that work as a pair. Settings code
 * normalizes drafts against the available audio options and rebuilds drafts from a versioned
 * positional list. Smaller checks cover overlay permission and device unlock state, and a
 * visibility hook can cancel an automatic resume.
 */
/**
 * Thread.isInterrupted does not clear the flag, so once the thread is interrupted every later call
 * keeps throwing.
 */
fun checkFlacExportNotInterrupted() {
    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("FLAC export cancelled")
}

/**
 * Scans from startIndex and stops after maxCandidates accepted records or at the end; for example,
 * with 10 records, start 3, max 2 and only indices 4 and 6 accepted, the result is nextIndex 7
 * with candidates at 4 and 6. A startIndex equal to records.size returns no candidates and
 * nextIndex unchanged.
 */
suspend fun prepareRecordingConsentChunk(
    records: List<RecordingEntity>,
    startIndex: Int,
    maxCandidates: Int,
    eligible: suspend (Int, RecordingEntity) -> RecordingEntity?
): RecordingConsentChunk {
    require(maxCandidates in 1..2000)
    require(startIndex in 0..records.size)
    var nextIndex = startIndex
    val candidates = mutableListOf<IndexedValue<RecordingEntity>>()
        while (nextIndex < records.size && candidates.size < maxCandidates) {
            val index = nextIndex
            val candidate = eligible(index, records[index])?.let { IndexedValue(index, it) }
            // Rejected records also advance the index, so the returned nextIndex resumes after the
            // last record examined and never re-checks a rejected one.
            nextIndex++
            if (candidate != null) candidates += candidate
        }
    return RecordingConsentChunk(nextIndex, candidates.toList())
}

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found; null or any non-wrapper
 * context yields null.
 */
fun quickTileActivity(context: Context?): Activity? {
    if (context is Activity) return context
    if (context is ContextWrapper) {
        // A wrapper whose base is itself would recurse forever, so that case stops here.
        val baseContext = context.baseContext?.takeIf { it !== context }
        if (baseContext != null) return quickTileActivity(baseContext)
    }
    return null
}

fun intentFor(context: Context, entity: RecordingEntity): Intent {
    val intent = Intent(context, MainActivity::class.java)
    val packageName = context.packageName
    val id = entity.id
    val fileIdentity = entity.fileIdentity
    require(id.isNotBlank()) { "Recording ID is required" }
    require(fileIdentity.isNotBlank()) { "Recording identity is required" }
    // One action per recording so pending intents for different recordings stay distinct.
    val actionKey = UUID.nameUUIDFromBytes(
        "$id\u0000$fileIdentity".toByteArray(Charsets.UTF_8)
    ).toString()
    // The key is a name-based UUID of id and identity joined by a NUL character, so the same
    // recording always gets the same action and ("ab","c") differs from ("a","bc").
    intent.action = "$packageName.action.OPEN_SAVED_RECORDING.$actionKey"
    // If MainActivity is already on the task, these flags bring it to the top and deliver the
    // intent to it instead of stacking a new instance.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // A fresh random token goes into every intent, even when two intents target the same
    // recording.
    val token = UUID.randomUUID().toString()
    val storageType = entity.storageType
    val bundle = Bundle().apply {
        putString("token", token)
        putString("id", id)
        putInt("storage", storageType.storageCode)
        putString("identity", fileIdentity)
    }
    intent.putExtra("reverb_saved_recording_playback", bundle)
    return intent
}

/**
 * The bundle is read before the extra is removed, so a second consume of the same intent returns
 * null; a failure while reading the extra is also treated as no request.
 */
fun consume(intent: Intent): RecordingPlaybackRequest? {
    val bundle = runCatching {
        intent.getBundleExtra("reverb_saved_recording_playback")
    }.getOrNull()
    intent.removeExtra("reverb_saved_recording_playback")
    return fromBundle(bundle)
}

/**
 * Each `return null` inside the runCatching lambda returns from fromBundle itself, so any missing,
 * blank or oversized field rejects the whole request. Limits are 128 characters for the token and
 * 16384 for id and identity. A missing storage key reads as -1. Exceptions from the constructor
 * also become null.
 */
fun fromBundle(bundle: Bundle?): RecordingPlaybackRequest? {
    if (bundle == null) return null
    return runCatching {
        RecordingPlaybackRequest(
            token = bundle.getString("token")
                ?.takeIf { it.isNotBlank() && it.length <= 128 } ?: return null,
            recordingId = bundle.getString("id")
                ?.takeIf { it.isNotBlank() && it.length <= 16384 } ?: return null,
            storageType = RecordingStorageType.fromStorageCode(
                bundle.getInt("storage", -1)
            ) ?: return null,
            fileIdentity = bundle.getString("identity")
                ?.takeIf { it.isNotBlank() && it.length <= 16384 } ?: return null
        )
    }.getOrNull()
}

/**
 * Rounds down to a value the tile can show. Up to 999 it stays in seconds with a minimum of 1. Up
 * to 999 minutes it goes to whole minutes but not below 999, so 1000 becomes 999 and 1500 stays
 * 1500. Above that it is capped at 86400 and goes to whole hours but not below 59940, so 70000
 * becomes 68400.
 */
fun quickTileRepresentableSeconds(target: Int): Int {
    if (target <= 999) {
        return target.coerceAtLeast(1)
    }
    if (target <= 999 * 60) {
        return maxOf(999, (target / 60) * 60)
    }
    return maxOf(
        999 * 60,
        ((if (target > 24 * 60 * 60) 24 * 60 * 60 else target) / 3600) * 3600
    )
}

/**
 * Prefers hours, then minutes up to 999, then seconds up to 999: 7200 gives (2, HOURS), 120 gives
 * (2, MINUTES), 61 gives (61, SECONDS), and 1001 throws. Every output of
 * quickTileRepresentableSeconds passes; 59940 gives (999, MINUTES).
 */
fun quickTileAmountAndUnit(seconds: Int): Pair<Int, QuickSaveUnit> {
    require(seconds in 1..86_400)
    if (seconds % 3_600 == 0) return seconds / 3_600 to QuickSaveUnit.HOURS
    if (seconds % 60 == 0) {
        val minutes = seconds / 60
        if (minutes <= 999) return minutes to QuickSaveUnit.MINUTES
    }
    if (seconds <= 999) return seconds to QuickSaveUnit.SECONDS
    throw IllegalArgumentException("Tile duration must use whole minutes or hours")
}

// Seconds of audio the slot retains, or null when no positive limit applies.
fun retained(
    configuration: RetentionConfiguration,
    sampleRate: Int,
    channelCount: Int,
    format: PcmSampleFormat,
    slot: ReverbService.BufferSlot
): Double? {
    // The mode is chosen by ordinal, with 0 as a byte budget and 1 as a seconds budget per slot.
    when (configuration.mode.ordinal) {
        0 -> {
            val sizeBytes = if (slot == ReverbService.BufferSlot.LOOPING) {
                configuration.loopingSizeBytes
            } else {
                configuration.oneShotSizeBytes
            }
            // At 48000 Hz, two channels and a format with 2 bytes per sample this is 192000 bytes
            // per second, so a 1920000-byte budget keeps 10.0 seconds.
            val bytesPerSecond = sampleRate.toDouble() * channelCount * format.bytesPerSample
            if (sizeBytes > 0L && bytesPerSecond > 0.0) return sizeBytes / bytesPerSecond
        }
        1 -> {
            val seconds = if (slot == ReverbService.BufferSlot.LOOPING) {
                configuration.loopingSeconds
            } else {
                configuration.oneShotSeconds
            }
            seconds.takeIf { it > 0L }?.let { return it.toDouble() }
        }
        else -> throw NoWhenBranchMatchedException()
    }
    return null
}

// Rebuilds a saved settings draft; returns null when the saved values are malformed.
fun restore(values: List<Any?>): SettingsUiDraft? = runCatching {
    require(
        (values.size == 24 && values[0] == 1) ||
            (values.size == 25 && values[0] == 2) ||
            (values.size == 26 && values[0] == 3)
    )
    // Version 3 also accepts an empty string in the flag slot, which the safe cast at the flag
    // step turns into false.
    require(values[0] != 3 || values[25] is Boolean || values[25] == "")
    require(values[15] is Boolean)
    val themeCode = values[1] as Int
    val themeMode = requireNotNull(AppThemeMode.entries.firstOrNull { it.storageCode == themeCode })
    val retentionMode = requireNotNull(RetentionMode.fromStorageOrNull(values[2] as Int))
    val loopingSeconds = values[3] as Int
    // The casts are exact, so a size stored as a boxed Int instead of a Long fails the restore.
    val loopingSizeBytes = values[4] as Long
    val oneShotSeconds = values[5] as Int
    val oneShotSizeBytes = values[6] as Long
    val formatCode = values[7] as Int
    // A code of -1 means unset and restores as null here and for codec, source, channel mode and
    // route.
    val format = if (formatCode == -1) null else requireNotNull(ExportFormat.fromStorageCode(formatCode))
    val codecCode = values[8] as Int
    val codec = if (codecCode == -1) null else requireNotNull(ExportCodec.fromStorageCode(codecCode))
    val sampleFormat = requireNotNull(PcmSampleFormat.fromStorageCode(values[9] as Int))
    val sourceCode = values[10] as Int
    val source = if (sourceCode != -1) {
        requireNotNull(AudioSourceMode.entries.firstOrNull { it.storageCode == sourceCode })
    } else {
        null
    }
    val channelCode = values[11] as Int
    val channelMode = if (channelCode == -1) null else requireNotNull(ChannelMode.fromStorageCode(channelCode))
    val routeCode = values[12] as Int
    val route = if (routeCode == -1) null else requireNotNull(InputRouteMode.fromStorageCode(routeCode))
    val sampleRate = values[13] as Int
    val storedLabel = (values[14] as String).takeIf { it.isNotEmpty() }
    val storedCount = values[16] as Int
    val storedFlag = values[17] as Boolean
    val storedLevel = values[18] as Int
    val silenceGate = values[19] as String
    val restoredFlag = if (values[0] == 3) (values[25] as? Boolean) ?: false else false
    // A histogram that does not decode is dropped to null instead of failing the restore.
    val silenceCalibrationHistogram = if (values[0] != 1) {
        (values[24] as? String)?.takeIf { decodeSilenceCalibrationHistogram(it) != null }
    } else {
        null
    }
    val snapshot = SettingsSnapshot(
        themeMode, retentionMode, loopingSeconds, loopingSizeBytes, oneShotSeconds, oneShotSizeBytes,
        format, codec, sampleFormat, source, channelMode, route, sampleRate, storedLabel, storedCount,
        storedFlag, storedLevel, silenceGate, silenceCalibrationHistogram, restoredFlag
    )
    SettingsUiDraft(
        snapshot,
        values[20] as String,
        values[21] as String,
        values[22] as String,
        values[23] as String
    )
}.getOrNull()

/**
 * Any exception from the platform check counts as no overlay permission.
 */
internal fun overlayAvailable(context: Context): Boolean = runCatching {
    Settings.canDrawOverlays(context)
}.getOrDefault(false)

/**
 * The package-scheme URI opens the system overlay permission screen for this app.
 */
internal fun overlayReviewIntent(context: Context): Intent = Intent(
    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
    Uri.fromParts("package", context.packageName, null)
)

/**
 * True only when user storage is unlocked, the device is interactive and the keyguard is not
 * locked; a missing system service also yields false.
 */
internal fun Context.unlockedInteractive(): Boolean {
    val context = this
    val userManager = context.getSystemService(UserManager::class.java) ?: return false
    if (!userManager.isUserUnlocked) return false
    val powerManager = context.getSystemService(PowerManager::class.java) ?: return false
    if (!powerManager.isInteractive) return false
    val keyguardManager = context.getSystemService(KeyguardManager::class.java) ?: return false
    return !keyguardManager.isKeyguardLocked
}

internal fun mainVisibilityChanged(owner: Any) {
    val startedMains = BootResumeActivity.startedMains
    // Automatic resume is cancelled only for an owner registered in startedMains, and only when
    // refreshVisibility returns true; with no controller, nothing happens.
    if (startedMains.owners.containsKey(owner) && startedMains.refreshVisibility()) {
        BootResumeNotification.controller?.cancelAutomaticResume()
    }
}
