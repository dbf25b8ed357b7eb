/*
 * Groups FLAC helpers with unrelated recorder utilities. The FLAC path reads the metadata header
 * from a stream or channel into FlacInfo, limiting block count and total size, and keeps the
 * REVERB_COMPRESSION_LEVEL comment only when it appears exactly once. It checks decoded PCM
 * against an MD5, and writes encoder output while optionally hashing it. The other functions
 * persist quick-save tile preferences with rollback, run cancellable deletion and settings-save
 * steps, clamp retention values, open battery settings screens, and wire range-export endpoint
 * input to editor state.
 */
package app.garravan.reverb

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.security.MessageDigest

import kotlin.coroutines.cancellation.CancellationException

import garravan.ui.reverb.RangeEditTarget
import garravan.ui.reverb.ReverbRangeEndpointInput

/**
 * Caps on the header walk in readFlacInfo: at most 64 blocks, and 4 MiB across the marker, block
 * headers and payloads.
 */
internal const val FLAC_MAX_METADATA_BLOCKS = 64
internal const val FLAC_MAX_METADATA_BYTES = 4 * 1024 * 1024
private const val FLAC_STREAMINFO_BYTES = 34
/**
 * The FLAC format's smallest allowed block size; readFlacInfo rejects a STREAMINFO declaring a
 * smaller minimum.
 */
private const val FLAC_MIN_BLOCK_SIZE = 16
internal const val FLAC_COMMENT_KEY = "REVERB_COMPRESSION_LEVEL"

/**
 * Checks the size first, so a channel shorter than 4 bytes returns false without a read; otherwise
 * compares the first 4 bytes with the ASCII marker.
 */
internal fun FileChannel.channelHasFlac(): Boolean =
    size() >= 4 && ByteArray(4).also { requireReadAt(0L, it, 4) }
        .contentEquals("fLaC".toByteArray(Charsets.US_ASCII))

internal fun commitQuickSaveTilePreferences(
    preferences: SharedPreferences,
    options: ArrayList<QuickSaveTileOption>?,
    history: QuickSaveTileAddedHistory,
    onCommitted: () -> Unit
): Boolean {
    // Options are sorted by slot so the same set always encodes the same way. The payload is a "1"
    // line followed by one "slot|revision|0-or-1|amount|unitName" line per option; a null list
    // leaves the stored options key untouched.
    val encodedOptions = options?.sortedBy(QuickSaveTileOption::slot)?.map { option ->
        buildString {
            append(option.slot).append('|')
            append(option.revision).append('|')
            append(if (option.buffer.storageCode) "1" else "0").append('|')
            append(option.amount).append('|')
            append(option.unit.name)
        }
    }?.let { lines -> (listOf("1") + lines).joinToString("\n") }
    // Decoding the freshly encoded payloads validates them before anything is written.
    options?.let { decodeQuickSaveTileOptions(requireNotNull(encodedOptions)) }
    // History uses the same leading "1" line, then one line per used slot in ascending order:
    // "slot|USED" when no observation exists, otherwise "slot|revision|lifetimeId|stateName".
    val encodedHistory = buildString {
        append("1")
        history.usedSlots.sorted().forEach { slot ->
            append('\n')
            val observation = history.observations[slot]
            if (observation == null) {
                append(slot).append("|USED")
            } else {
                append(slot).append('|').append(observation.revision).append('|')
                append(observation.lifetimeId).append('|')
                append(observation.state.name)
            }
        }
    }
    decodeQuickSaveTileAddedStates(encodedHistory)
    // Both snapshots are taken before the editor is touched, so either failure path can put back
    // exactly what was stored before. No options snapshot is taken when options is null, because
    // that key is never written.
    val optionsSnapshot = options?.let { preferences.all.durablePreferenceValueSnapshot(PrefKey.QUICK_SAVE_TILE_OPTIONS) }
    val historySnapshot = preferences.all.durablePreferenceValueSnapshot(PrefKey.QUICK_SAVE_TILE_ADDED_STATES)
    val committed = try {
        val editor = preferences.edit().putString(PrefKey.QUICK_SAVE_TILE_ADDED_STATES, encodedHistory)
        encodedOptions?.let { payload -> editor.putString(PrefKey.QUICK_SAVE_TILE_OPTIONS, payload) }
        editor.commit()
    } catch (error: Throwable) {
        // If the commit throws, the previous values are restored on a best-effort basis and the
        // original error is rethrown, with any restore error attached as suppressed.
        try {
            val editor = preferences.edit().restoreDurablePreferenceValue(PrefKey.QUICK_SAVE_TILE_ADDED_STATES, historySnapshot)
            optionsSnapshot?.let { editor.restoreDurablePreferenceValue(PrefKey.QUICK_SAVE_TILE_OPTIONS, it) }
            editor.commit()
        } catch (compensationError: Throwable) {
            if (compensationError !== error) {
                error.addSuppressed(compensationError)
            }
        }
        throw error
    }
    // onCommitted runs only after a successful commit. A false commit also triggers a restore, and
    // the restore's own result is ignored.
    if (committed) {
        onCommitted()
    } else {
        val editor = preferences.edit().restoreDurablePreferenceValue(PrefKey.QUICK_SAVE_TILE_ADDED_STATES, historySnapshot)
        optionsSnapshot?.let { editor.restoreDurablePreferenceValue(PrefKey.QUICK_SAVE_TILE_OPTIONS, it) }
        editor.commit()
    }
    return committed
}

/**
 * Runs completeMetadata only when shouldComplete allows it. Without a gate, success is whatever
 * publishNow returns; with a gate, the id is queued and counted as complete. Skipping, or any
 * non-cancellation exception, leads to the incomplete path below.
 */
suspend fun completeRecordingDeletionMetadata(
    recordingId: String,
    shouldComplete: () -> Boolean,
    completeMetadata: suspend () -> Unit,
    publishNow: () -> Boolean,
    gate: RenameUiCallbackGate?,
    onIncomplete: (Exception?) -> Unit
): Boolean {
    var completed = false
    var failure: Exception? = null
    try {
        if (shouldComplete()) {
            completeMetadata()
            completed = if (gate == null) {
                publishNow()
            } else {
                // Uncertain ids are batched on the gate and flushed once 16 are pending.
                val uncertain = gate.onUncertain as MutableSet<Any?>
                uncertain.add(recordingId)
                if (uncertain.size >= 16) {
                    gate.flush()
                }
                true
            }
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        failure = error
    }
    // On the incomplete path the gate is marked attached and keeps only the first recorded
    // failure. Then onIncomplete gets the failure, or null when the step was skipped or publishNow
    // returned false.
    if (!completed) {
        if (gate != null) {
            gate.attached = true
            if (gate.onHiddenTerminal == null) {
                gate.onHiddenTerminal = failure
            }
        }
        try {
            onIncomplete(failure)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (callbackError: Exception) {
            // A callback error is attached to the original failure. When there was no failure, the
            // callback error is dropped.
            if (failure != null && callbackError !== failure) {
                failure.addSuppressed(callbackError)
            }
        }
    }
    return true
}

/**
 * Loops until exactly length bytes are read. If read returns 0, a single-byte read forces progress
 * or exposes end of stream, so the loop cannot spin on a zero-length result.
 */
private fun InputStream.exact(length: Int): ByteArray {
    val bytes = ByteArray(length)
    var offset = 0
    while (offset < length) {
        val count = read(bytes, offset, length - offset)
        if (count < 0) throw InvalidFlacException("Truncated FLAC metadata")
        if (count == 0) {
            val value = read()
            if (value < 0) throw InvalidFlacException("Truncated FLAC metadata")
            bytes[offset++] = value.toByte()
        } else {
            offset += count
        }
    }
    return bytes
}

/**
 * Negative values become 0 in every mode. In SIZE mode, value 1000 with step 300 gives 1000 - 1000
 * % 300 = 900, and a non-positive step gives 0.
 */
fun normalizeRetentionValue(mode: RetentionMode, value: Long, step: Int): Long {
    val clamped = if (value < 0L) 0L else value
    if (mode != RetentionMode.SIZE) return clamped
    if (step <= 0) return 0L
    // Size retention is rounded down to a whole number of steps.
    return clamped - clamped % step
}

/**
 * Returns how many bytes of one chunk are still retained after discarding part of the time window.
 * Example: 2 s retained, 0.5 s discarded, 48000 Hz gives 96000 - 24000 = 72000 frames. With
 * chunkFrames 48000 that caps at 48000, and times frameBytes 4 gives 192000 bytes. Any
 * non-positive input returns 0.
 */
fun oneShotRetainedChunkBytesForTime(
    retainedSeconds: Long,
    discardedSeconds: Double,
    chunkFrames: Long,
    sampleRate: Int,
    frameBytes: Int
): Long {
    if (retainedSeconds > 0L && chunkFrames > 0L && sampleRate > 0 && frameBytes > 0) {
        val rate = sampleRate.toDouble()
        val retainedFrames = retainedSeconds * rate
        val discardedFrames = discardedSeconds.coerceAtLeast(0.0) * rate
        val remainingFrames = retainedFrames - discardedFrames
        if (remainingFrames <= 0.0) return 0L
        // A small tolerance keeps floating point error from dropping a whole frame.
        val tolerance = minOf(0.25, (Math.ulp(discardedFrames) + Math.ulp(retainedFrames)) * 8.0)
        return Math.floor(tolerance + remainingFrames).toLong().coerceIn(0L, chunkFrames) * frameBytes
    }
    return 0L
}

fun openBatteryOptimizationReview(context: Context): Boolean {
    // Intents are listed from most specific to most general. The direct exemption request is added
    // only while the app is not yet exempt.
    val intents = buildList {
        if (!RecorderPreferences.isIgnoringBatteryOptimizations(context)) {
            add(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").apply {
                data = Uri.parse("package:" + context.packageName)
            })
        }
        add(Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL").apply {
            data = Uri.parse("package:" + context.packageName)
            putExtra("package_name", context.packageName)
            putExtra("packageName", context.packageName)
        })
        add(Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
            data = Uri.fromParts("package", context.packageName, null)
        })
        add(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
        add(Intent("android.settings.BATTERY_SAVER_SETTINGS"))
    }
    // The first screen that opens wins; the rest are fallbacks.
    return intents.any { intent ->
        runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }
}

/**
 * Every lambda reads state or lifecycle when it is called, not when the input is built, so the
 * input always sees the current duration, target and resume state.
 */
fun rangeEndpointInput(
    state: RangeExportEditorState,
    lifecycle: LifecycleRegistry,
    target: RangeEditTarget
): ReverbRangeEndpointInput = ReverbRangeEndpointInput(
    if (target == RangeEditTarget.START) R.string.range_start_accessibility else R.string.range_end_accessibility,
    { rangeEndpointLimits(state.durationSeconds, target) },
    { state.targetValue(target) },
    { state.lastTarget == target },
    { state.durationActionAvailable },
    { lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
    { ready -> state.inputGesture(ready) {} },
    { value, gesture ->
        // A null value only selects this endpoint; a value is clamped to the endpoint's limits.
        val limits = rangeEndpointLimits(state.durationSeconds, target)
        // Returns false without side effects when the limits are null or the value is NaN or
        // infinite. A null value passes the finite check. The preview is paused and the target
        // selected before the update is applied.
        val current = state.currentEditValues()
        limits != null && value?.isFinite() != false && gesture.perform {
            state.pausePreview()
            state.selectTarget(target)
            state.applyEditUpdate(
                value?.let { adjustRangeEditTarget(current, target, it.toFloat().coerceIn(limits), state.durationSeconds) }
                    ?: RangeEditUpdate(current),
            )
        }
    }
)

/**
 * Reads a 32-bit length in the buffer's byte order. A length that must fit in the remaining bytes
 * also rules out values past Int.MAX_VALUE, because those read as negative.
 */
private fun ByteBuffer.flacCompressionCommentLength(): Int {
    if (remaining() < Int.SIZE_BYTES) throw InvalidFlacException("Truncated FLAC comment")
    val length = int
    if (length < 0 || length > remaining()) throw InvalidFlacException("Invalid FLAC comment size")
    return length
}

/**
 * Walks the metadata blocks after the marker until one has its last-block flag set. offset counts
 * every byte consumed so far, so at the end it is the position where audio frames begin.
 */
internal fun InputStream.readFlacInfo(): FlacInfo {
    if (!exact(4).contentEquals("fLaC".toByteArray(Charsets.US_ASCII)))
        throw InvalidFlacException("Not a FLAC file")
    var offset = 4
    var blockCount = 0
    var info: FlacInfo? = null
    var publicCompressionLevel: Int? = null
    var hasCompression = false
    do {
        blockCount++
        if (blockCount > FLAC_MAX_METADATA_BLOCKS) throw InvalidFlacException("Too many FLAC metadata blocks")
        val header = exact(4)
        val type = header[0].toInt() and 0x7f
        // The 24-bit block length is big-endian in header bytes 1 to 3. The low 7 bits of byte 0
        // are the block type and the top bit is the last-block flag.
        val length = (header[1].toInt() and 0xff shl 16) or
            (header[2].toInt() and 0xff shl 8) or (header[3].toInt() and 0xff)
        // This form checks offset + 4 + length against the 4 MiB cap without adding first. A
        // single block over 1 MiB is rejected outright.
        if (length > 1_048_576 || offset > FLAC_MAX_METADATA_BYTES - 4 - length) {
            throw InvalidFlacException("FLAC metadata exceeds limit")
        }
        offset += 4 + length
        val payload = exact(length)
        // The first block must be a 34-byte STREAMINFO. This is also why info is never null when
        // the last-block flag is reached.
        if (blockCount == 1 && (type != 0 || length != FLAC_STREAMINFO_BYTES)) {
            throw InvalidFlacException("FLAC STREAMINFO missing")
        }
        when (type) {
            0 -> {
                if (info != null || length != FLAC_STREAMINFO_BYTES) {
                    throw InvalidFlacException("Invalid FLAC STREAMINFO")
                }
                // The 8 bytes at payload offset 10 hold the sample rate (20 bits), channels minus
                // 1 (3 bits), bits per sample minus 1 (5 bits) and the total sample count (36
                // bits). The following 16 bytes are the stream MD5.
                val streaminfo = ByteBuffer.wrap(payload, 10, 8).order(ByteOrder.BIG_ENDIAN).long
                val resolvedSampleRate = (streaminfo ushr 44).toInt()
                val resolvedChannelCount = ((streaminfo ushr 41) and 0b111).toInt() + 1
                val resolvedBitsPerSample = ((streaminfo ushr 36) and 0b1_1111).toInt() + 1
                val resolvedFrameCount = streaminfo and 0xfffffffffL
                val minimumBlockSize = (payload[0].toInt() and 0xff shl 8) or (payload[1].toInt() and 0xff)
                val maximumBlockSize = (payload[2].toInt() and 0xff shl 8) or (payload[3].toInt() and 0xff)
                if (resolvedSampleRate !in 1..<655_351 ||
                    resolvedChannelCount !in 1..2 ||
                    resolvedBitsPerSample != 16 ||
                    resolvedFrameCount <= 0L ||
                    minimumBlockSize < FLAC_MIN_BLOCK_SIZE ||
                    maximumBlockSize < minimumBlockSize
                ) {
                    throw InvalidFlacException("Unsupported or incomplete FLAC stream")
                }
                info = FlacInfo(
                    resolvedSampleRate,
                    resolvedChannelCount,
                    resolvedBitsPerSample,
                    resolvedFrameCount,
                    payload.copyOfRange(18, 34),
                    offset,
                    null
                )
            }
            4 -> {
                if (hasCompression) throw InvalidFlacException("Duplicate FLAC comment block")
                // Block type 4 is a Vorbis comment block, whose lengths are little-endian. The
                // vendor string is skipped, then each comment is read as a length followed by
                // UTF-8 bytes.
                val comments = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
                val vendorLength = comments.flacCompressionCommentLength()
                comments.position(comments.position() + vendorLength)
                if (comments.remaining() < Int.SIZE_BYTES) throw InvalidFlacException("Missing FLAC comment count")
                val count = comments.int
                // Each comment needs at least a 4-byte length, so a count larger than remaining/4
                // cannot be satisfied and is rejected before any loop work.
                if (count < 0 || count > comments.remaining() / Int.SIZE_BYTES) {
                    throw InvalidFlacException("Invalid FLAC comment count")
                }
                var publicCount = 0
                repeat(count) {
                    val commentBytes = ByteArray(comments.flacCompressionCommentLength())
                    comments.get(commentBytes)
                    val comment = String(commentBytes, Charsets.UTF_8)
                    val separator = comment.indexOf('=')
                    // Keys match case-insensitively. A later matching comment overwrites an
                    // earlier one, but the check after the loop drops the level unless exactly one
                    // comment matched.
                    if (separator >= 0 && comment.substring(0, separator).equals(FLAC_COMMENT_KEY, true)) {
                        val level = comment.substring(separator + 1)
                        publicCount += 1
                        // Only a single digit from 0 to 8 is a valid level.
                        publicCompressionLevel = level.singleOrNull()?.takeIf { it in '0'..<'9' }?.digitToInt()
                    }
                }
                if (comments.hasRemaining()) throw InvalidFlacException("Trailing FLAC comment bytes")
                hasCompression = true
                publicCompressionLevel = publicCompressionLevel.takeIf { publicCount == 1 }
            }
            // Type 127 is reserved as invalid in FLAC. Other unknown types are read and skipped.
            127 -> throw InvalidFlacException("Invalid FLAC metadata type")
        }
        // The STREAMINFO-time offset stored in info is replaced by the final header length, and
        // the compression level is attached only here.
        if ((header[0].toInt() and 0x80) != 0) return requireNotNull(info).copy(
            headerBytes = offset,
            compressionLevel = publicCompressionLevel
        )
    } while (true)
}

/**
 * Playing takes precedence over preparing, so both flags true yields PLAYING.
 */
fun recordingPlaybackPhase(isPlaying: Boolean, isPreparing: Boolean): RecordingPlaybackPhase = when {
    isPlaying -> RecordingPlaybackPhase.PLAYING
    isPreparing -> RecordingPlaybackPhase.PREPARING
    else -> RecordingPlaybackPhase.PAUSED
}

/**
 * Returns one result per item, in order, and deletes items one at a time. An empty list skips
 * prepare entirely. A prepare failure reports once and marks every item false without calling
 * deleteOne.
 */
suspend fun <T> runRecordingDeletionBatch(
    items: List<T>,
    prepare: suspend () -> Unit,
    onPrepareFailure: (Exception) -> Unit,
    deleteOne: suspend (T) -> Boolean
): List<Boolean> {
    if (items.isEmpty()) return emptyList()
    try {
        prepare()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        onPrepareFailure(error)
        return List(items.size) { false }
    }
    // A failed item is reported as not deleted; cancellation still stops the batch.
    return items.map { item ->
        try {
            deleteOne(item)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            false
        }
    }
}

suspend fun runSettingsSaveContinuation(
    revision: Any?,
    save: suspend () -> Boolean,
    currentRevision: () -> Any?,
    onSaved: () -> Unit
): Boolean {
    // The revision is compared by identity, so an equal but distinct revision object also counts
    // as a newer edit.
    if (!save()) return false
    // A newer edit made while saving supersedes this continuation.
    if (currentRevision() !== revision) return false
    onSaved()
    return true
}

/**
 * Accepts exactly the levels 0 through 8, the same range readFlacInfo accepts for the stored
 * comment.
 */
fun validFlacCompression(level: Int): Boolean = level >= 0 && level < 9

internal fun FileChannel.verifyFlacPcm(
    expectedStreamMd5: ByteArray?,
    checkInterrupted: () -> Unit
): FlacInfo {
    // Decodes every frame from 0 to the stream's frame count and hashes the decoded bytes. use
    // closes the decoder even when decoding or an interruption check throws.
    val decoder = FlacPcmDecoder(this, RecordingReadCleanup.Propagate)
    val info = decoder.info
    val actual = decoder.use {
        val digest = MessageDigest.getInstance("MD5")
        checkInterrupted()
        decoder.readFrames(0L, info.frameCount) { source, offset, length ->
            checkInterrupted()
            digest.update(source, offset, length)
        }
        checkInterrupted()
        digest.digest()
    }
    checkInterrupted()
    // With no expected digest, the stream's own MD5 is checked and a mismatch throws
    // InvalidFlacException. With an expected digest, that digest must match and a mismatch throws
    // IOException.
    when {
        // An all-zero stream checksum means the encoder did not record one.
        expectedStreamMd5 == null -> if (info.md5.any { it.toInt() != 0 } && !info.md5.contentEquals(actual)) {
            throw InvalidFlacException("FLAC decoded audio checksum mismatch")
        }
        !expectedStreamMd5.contentEquals(actual) -> throw IOException("FLAC decoded audio checksum mismatch")
    }
    return info
}

internal fun writeFlacOutputBuffer(
    output: ParcelWavSeekableOutput,
    buffer: ByteBuffer,
    digest: MessageDigest?
): Int {
    val byteCount = buffer.remaining()
    // The duplicate keeps the original position and limit, so after the write loop drains buffer
    // the digest still sees exactly the bytes that were written. Hashing happens only after every
    // byte is out.
    val source = if (digest == null) null else buffer.duplicate()
    while (buffer.hasRemaining()) {
        checkFlacExportNotInterrupted()
        val written = output.channel.write(buffer)
        // A write that makes no progress throws instead of looping forever. An empty buffer skips
        // the loop and returns 0.
        if (written <= 0) throw IOException("FLAC output stalled")
    }
    digest?.update(requireNotNull(source))
    return byteCount
}

/**
 * Parses from the start of the file through a stream that moves the channel's position, then
 * restores the caller's position on both success and failure. On failure, a restore error is
 * attached to the original error as suppressed.
 */
internal fun FileChannel.readFlacInfo(): FlacInfo {
    val originalPosition = position()
    val info = try {
        position(0)
        Channels.newInputStream(this).readFlacInfo()
    } catch (error: Throwable) {
        try {
            position(originalPosition)
        } catch (restoreError: Throwable) {
            if (restoreError !== error) {
                error.addSuppressed(restoreError)
            }
        }
        throw error
    }
    position(originalPosition)
    return info
}
