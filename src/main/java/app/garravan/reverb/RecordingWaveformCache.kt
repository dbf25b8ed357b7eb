/*
 * The cached detail waveform of a recording: its revision key (the file identity, size and
 * duration it was built from; blank when the file has no identity), its encoding as unpadded
 * Base64 of one byte per bucket, and the 96-bucket coarse view derived from it by taking each
 * bucket's peak.
 */
package app.garravan.reverb

import java.util.Base64
import kotlin.math.roundToInt

internal fun recordingWaveformRevision(recording: RecordingEntity): String =
    if (recording.fileIdentity.isBlank()) "" else "${recording.fileIdentity}|${recording.sizeBytes}|${recording.durationMillis}"

/** Levels 0..1 become bytes 0..255; an empty waveform encodes as "". */
internal fun encodeRecordingWaveform(detail: FloatArray): String {
    if (detail.isEmpty()) return ""
    val bytes = ByteArray(detail.size) { (detail[it].coerceIn(0f, 1f) * 255f).roundToInt().toByte() }
    return Base64.getEncoder().withoutPadding().encodeToString(bytes)
}

/** Each of the 96 coarse buckets is the peak of its share of the detail, at least one value. */
internal fun coarseWaveformFromDetail(detail: FloatArray): FloatArray {
    val coarse = FloatArray(96)
    if (detail.isEmpty()) return coarse
    for (bucket in coarse.indices) {
        val start = detail.size * bucket / 96
        val end = minOf(maxOf(start + 1, detail.size * (bucket + 1) / 96), detail.size)
        for (index in start until end) coarse[bucket] = maxOf(coarse[bucket], detail[index])
    }
    return coarse
}

/** The stored detail bytes: unpadded Base64 of exactly 512 bytes, else null. */
internal fun decodeRecordingWaveformBytes(data: String): ByteArray? =
    if (data.length != 683) null
    else runCatching { Base64.getDecoder().decode(data) }.getOrNull()?.takeIf { it.size == 512 }

/** True when data decodes as a detail waveform cached for the recording's current revision. */
internal fun isValidRecordingWaveformCache(recording: RecordingEntity, data: String, revision: String): Boolean =
    revision.isNotBlank() && revision == recordingWaveformRevision(recording) && decodeRecordingWaveformBytes(data) != null
