/*
 * Defines a save ledger built from a Context and a directory-durability hook, plus value types for
 * a directory reservation and for recovery results keyed by save id. The ledger keeps one
 * directory per save under noBackupFilesDir/durable-saves, named by the save id, holding the pinned
 * PCM and the save's record as JSON. A record is replaced through a synced temporary file and a
 * rename, and every change to a directory's entries is made durable before the call returns.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Crash-durable save ledger. */
internal class DurableSaveJournal(
    context: Context,
    private val forceDirectoryDurable: (File) -> Unit = ::forceRecordingDirectoryDurable
) {
    data class DirectoryReservation(
        val directory: File,
        val directoryIdentity: String,
        val rootIdentity: String
    )

    data class Recovery(
        val failures: Map<String, DurableSaveRecoveryFailure>,
        val presentIds: Set<String>
    )

    private val root = File(context.noBackupFilesDir, "durable-saves")

    fun directory(id: String): File = File(root, id)

    /**
     * Creates the save's empty directory and reports its reservation before anything else can
     * fail, so the caller can abandon it.
     */
    fun createDirectory(id: String, onReserved: (DirectoryReservation) -> Unit): File {
        if (!root.isDirectory && !root.mkdirs()) throw IOException("Save journal is unavailable")
        val directory = directory(id)
        if (!directory.mkdir()) throw IOException("Save journal directory could not be created")
        onReserved(
            DirectoryReservation(
                directory,
                resolvePathIdentity(directory, PathIdentityKind.DIRECTORY) ?: throw IOException("Save journal directory is unavailable"),
                resolvePathIdentity(root, PathIdentityKind.DIRECTORY).orEmpty(),
            )
        )
        forceDirectoryDurable(root)
        return directory
    }

    /** Removes a reserved directory that no record names; a replaced or non-empty one stays. */
    fun abandonEmptyReservation(reservation: DirectoryReservation) {
        val directory = reservation.directory
        if (resolvePathIdentity(directory, PathIdentityKind.DIRECTORY) != reservation.directoryIdentity ||
            resolvePathIdentity(root, PathIdentityKind.DIRECTORY).orEmpty() != reservation.rootIdentity
        ) {
            throw IOException("Save journal reservation changed")
        }
        if (!directory.delete()) throw IOException("Save journal reservation is not empty")
        forceDirectoryDurable(root)
    }

    fun read(id: String): DurableSaveRecord = decodeRecord(JSONObject(File(directory(id), RECORD).readText()))

    fun write(record: DurableSaveRecord) {
        val directory = directory(record.id)
        val temporary = File(directory, "$RECORD.tmp")
        FileOutputStream(temporary).use { output ->
            output.write(encodeRecord(record).toString().toByteArray())
            output.fd.sync()
        }
        if (!temporary.renameTo(File(directory, RECORD))) throw IOException("Save journal record could not be written")
        forceDirectoryDurable(directory)
    }

    /** Deletes the pinned PCM the record names; pins already gone are skipped. */
    fun releasePins(record: DurableSaveRecord) {
        val directory = directory(record.id)
        record.source.objects.forEach { proof ->
            val pin = File(directory, proof.name)
            if (pin.exists() && !pin.delete()) throw IOException("Pinned PCM ${proof.name} could not be released")
        }
        forceDirectoryDurable(directory)
    }

    /** Removes the record and then its directory, which the pins have already left. */
    fun retireMetadata(record: DurableSaveRecord) {
        val directory = directory(record.id)
        val file = File(directory, RECORD)
        if (file.exists() && !file.delete()) throw IOException("Save journal record could not be retired")
        if (directory.exists() && !directory.delete()) throw IOException("Save journal directory could not be retired")
        forceDirectoryDurable(root)
    }

    /**
     * Hands every readable record to onRecord and every unreadable one to onFailure, in id order.
     * A directory without a record is a reservation a crash left before its first record: it is
     * removed, and is neither present nor failed.
     */
    fun recoverEach(onRecord: (DurableSaveRecord) -> Unit, onFailure: (String, Throwable) -> Unit): Recovery {
        val failures = LinkedHashMap<String, DurableSaveRecoveryFailure>()
        val present = LinkedHashSet<String>()
        root.listFiles()?.filter(File::isDirectory)?.sortedBy(File::getName)?.forEach { directory ->
            val id = directory.name
            if (!File(directory, RECORD).exists()) {
                directory.listFiles()?.forEach(File::delete)
                if (directory.delete()) forceDirectoryDurable(root)
                return@forEach
            }
            val record = try {
                read(id).also { require(it.id == id) { "Save journal record names another save" } }
            } catch (failure: Exception) {
                failures[id] = failure.message ?: failure.javaClass.name
                onFailure(id, failure)
                return@forEach
            }
            present += id
            onRecord(record)
        }
        return Recovery(failures, present)
    }

    private companion object {
        const val RECORD = "record.json"

        fun encodeRecord(record: DurableSaveRecord): JSONObject = JSONObject()
            .put("id", record.id)
            .put("stage", record.stage.name)
            .put("request", record.request.let { request ->
                JSONObject().put("name", request.name).put("directoryId", request.directoryId)
                    .put("format", request.format.name).put("codec", request.codec.name)
                    .put("sampleRate", request.sampleRate).put("channelCount", request.channelCount)
                    .put("sampleFormat", request.sampleFormat.name).put("flacCompression", request.flacCompression)
            })
            .put("source", JSONObject()
                .put("range", record.source.range.let { range ->
                    JSONObject().put("segments", encodeSegments(range.segments))
                        .put("leadingContext", encodeSegments(range.leadingContext))
                        .put("trailingContext", encodeSegments(range.trailingContext))
                        .put("startedAtMillis", range.startedAtMillis).put("endedAtMillis", range.endedAtMillis)
                        .put("durationSeconds", range.durationSeconds)
                })
                .put("objects", JSONArray(record.source.objects.map { proof ->
                    JSONObject().put("name", proof.name).put("identity", proof.identity)
                        .put("payloadOffset", proof.payloadOffset).put("payloadBytes", proof.payloadBytes)
                        .put("checksum", proof.checksum).put("sourcePath", proof.sourcePath)
                        .put("sourceDirectoryIdentity", proof.sourceDirectoryIdentity)
                        .put("storeDirectoryIdentity", proof.storeDirectoryIdentity)
                })))
            .put("error", record.error)
            .put("output", record.output?.let { output ->
                JSONObject().put("id", output.id).put("storageType", output.storageType.name)
                    .put("directoryId", output.directoryId).put("displayName", output.displayName)
                    .put("mimeType", output.mimeType).put("file", output.file?.path).put("uri", output.uri?.toString())
                    .put("identity", output.identity).put("providerIdentity", output.providerIdentity)
                    .put("staging", output.staging)
            })
            .put("fingerprint", record.fingerprint?.let { fingerprint ->
                JSONObject().put("byteCount", fingerprint.digest.byteCount)
                    .put("sha256", Base64.getEncoder().encodeToString(fingerprint.digest.sha256))
                    .put("fileKey", fingerprint.fileKey).put("providerIdentity", fingerprint.providerIdentity)
            })
            .put("creationName", record.creationName)
            .put("materializedDurationMillis", record.materializedDurationMillis)

        fun encodeSegments(segments: List<PersistentAudioChunkStore.Segment>) = JSONArray(segments.map { segment ->
            val chunk = segment.record
            JSONObject().put("id", chunk.id).put("file", chunk.file.path).put("sampleRate", chunk.sampleRate)
                .put("channelCount", chunk.channelCount).put("sampleFormat", chunk.sampleFormat.name)
                .put("startedAtMillis", chunk.startedAtMillis).put("continuesPrevious", chunk.continuesPrevious)
                .put("startFrame", segment.startFrame).put("frameCount", segment.frameCount)
                .put("payloadOffsetBytes", segment.payloadOffsetBytes).put("payloadBytesAtAcquire", segment.payloadBytesAtAcquire)
                .put("payloadChecksumAtAcquire", segment.payloadChecksumAtAcquire)
                .put("continuesPreviousChunkAtAcquire", segment.continuesPreviousChunkAtAcquire)
        })

        fun decodeRecord(json: JSONObject): DurableSaveRecord {
            val request = json.getJSONObject("request")
            val source = json.getJSONObject("source")
            val range = source.getJSONObject("range")
            val objects = source.getJSONArray("objects")
            return DurableSaveRecord(
                json.getString("id"),
                DurableSaveStage.valueOf(json.getString("stage")),
                DurableSaveRequest(
                    request.getString("name"),
                    request.getString("directoryId"),
                    ExportFormat.valueOf(request.getString("format")),
                    ExportCodec.valueOf(request.getString("codec")),
                    request.getInt("sampleRate"),
                    request.getInt("channelCount"),
                    PcmSampleFormat.valueOf(request.getString("sampleFormat")),
                    request.getInt("flacCompression"),
                ),
                DurablePcmPins.Snapshot(
                    FrozenPcmRange(
                        decodeSegments(range.getJSONArray("segments")),
                        decodeSegments(range.getJSONArray("leadingContext")),
                        decodeSegments(range.getJSONArray("trailingContext")),
                        range.getLong("startedAtMillis"),
                        range.getLong("endedAtMillis"),
                        range.getDouble("durationSeconds"),
                    ),
                    List(objects.length()) { index ->
                        val proof = objects.getJSONObject(index)
                        DurablePcmPins.ObjectProof(
                            proof.getString("name"),
                            proof.getString("identity"),
                            proof.getLong("payloadOffset"),
                            proof.getLong("payloadBytes"),
                            proof.getInt("checksum"),
                            proof.getString("sourcePath"),
                            proof.getString("sourceDirectoryIdentity"),
                            proof.getString("storeDirectoryIdentity"),
                        )
                    },
                ),
                json.getString("error"),
                json.optJSONObject("output")?.let { output ->
                    RecordingOutputTarget(
                        output.getString("id"),
                        RecordingStorageType.valueOf(output.getString("storageType")),
                        output.getString("directoryId"),
                        output.getString("displayName"),
                        output.getString("mimeType"),
                        output.optStringOrNull("file")?.let(::File),
                        output.optStringOrNull("uri")?.let(Uri::parse),
                        output.getString("identity"),
                        output.optStringOrNull("providerIdentity"),
                        output.getBoolean("staging"),
                    )
                },
                json.optJSONObject("fingerprint")?.let { fingerprint ->
                    StableOutputFingerprint(
                        CopyDigest(fingerprint.getLong("byteCount"), Base64.getDecoder().decode(fingerprint.getString("sha256"))),
                        fingerprint.optStringOrNull("fileKey"),
                        fingerprint.optStringOrNull("providerIdentity"),
                    )
                },
                json.getString("creationName"),
                json.getLong("materializedDurationMillis"),
            )
        }

        fun decodeSegments(array: JSONArray) = List(array.length()) { index ->
            val segment = array.getJSONObject(index)
            PersistentAudioChunkStore.Segment(
                PersistentAudioChunkStore.ChunkRecord(
                    segment.getLong("id"),
                    File(segment.getString("file")),
                    segment.getInt("sampleRate"),
                    segment.getInt("channelCount"),
                    PcmSampleFormat.valueOf(segment.getString("sampleFormat")),
                    segment.getLong("startedAtMillis"),
                    segment.getBoolean("continuesPrevious"),
                ),
                segment.getLong("startFrame"),
                segment.getLong("frameCount"),
                segment.getLong("payloadOffsetBytes"),
                segment.getLong("payloadBytesAtAcquire"),
                segment.getInt("payloadChecksumAtAcquire"),
                segment.getBoolean("continuesPreviousChunkAtAcquire"),
            )
        }

        /** A key absent or stored as JSON null reads as null. */
        fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
    }
}
