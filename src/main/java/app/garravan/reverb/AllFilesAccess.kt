/*
 * Manages recording storage access and the journaled copying of recording files. It checks
 * all-files access and the audio read permission, and it builds and parses versioned
 * recording-provider URIs. For copies, each FileCopyPublication moves through RESERVED, CREATED
 * and VERIFIED, and every phase change is recorded through a NotifyFileReceiver's replace(old,
 * new). Recovery reads the same FileCopyPublications snapshot to resume, preserve or drop an
 * interrupted attempt, and catalog filtering uses it to hide incomplete targets and superseded
 * rename sources. The rest are small byte-order, CRC32, saturating-add, visualization and
 * mutex-gated admission helpers.
 */
package app.garravan.reverb

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import garravan.ui.components.blob.AudioReactiveBlobView
import garravan.ui.reverb.ReverbTextSheet
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.file.FileAlreadyExistsException
import java.util.Base64
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.CRC32

/**
 * Gives every store one Closeable owner from their shared directoryOwnership. It first marks all
 * stores with one DirectoryAdmission, then waits for owners for all root directories in list
 * order, attaches owners[index] to the store at the same index, and commits by setting ready. An
 * empty list, or a first store with no ownership, returns without doing anything. On any failure
 * the reservations are undone, owners this call attached are detached, all owners are closed and
 * the error is rethrown.
 */
internal fun awaitDirectoryOwnership(
    stores: List<PersistentAudioChunkStore>,
    isCancelled: () -> Boolean
) {
    val first = stores.firstOrNull() ?: return
    val ownership = first.directoryOwnership ?: return
    // Duplicates are rejected here because a repeated store would fail the reservation check on
    // its second visit, after the first visit had already marked it.
    require(stores.distinct().size == stores.size) { "Duplicate raw-buffer store" }
    stores.forEach {
        // The check uses identity, not equality, because one awaitAll call on one ownership object
        // must cover every store.
        require(it.directoryOwnership === ownership)
    }
    val admission = PersistentAudioChunkStore.DirectoryAdmission()
    val reserved = ArrayList<PersistentAudioChunkStore>(stores.size)
    var owners = emptyList<Closeable>()
    try {
        // Reservation happens under each store's monitor. The store must be open, not loaded,
        // without an owner and not admitted elsewhere, so two concurrent admissions cannot claim
        // the same store. The reserved list records exactly which stores the cleanup must unwind.
        stores.forEach { store ->
            synchronized(store) {
                check(
                    !store.closed && !store.loaded && store.directoryOwner == null &&
                        store.directoryAdmission == null
                )
                store.directoryAdmission = admission
                reserved.add(store)
            }
        }
        // The results are indexed in the same order as stores, which the assignment below relies
        // on; isCancelled is passed so the wait itself can stop early.
        owners = ownership.awaitAll(ArrayList(stores.map(PersistentAudioChunkStore::rootDirectory)), isCancelled)
        // Cancellation here comes before any owner is attached, so the catch only has to clear
        // markers and close owners.
        if (isCancelled()) throw AudioStoreAdmissionCancelledException()
        stores.forEachIndexed { index, store ->
            synchronized(store) {
                // A store that was closed or re-admitted while the wait ran makes check throw,
                // which rolls the whole admission back.
                check(!store.closed && store.directoryAdmission === admission)
                store.directoryOwner = owners[index]
            }
        }
        // A late cancellation still finds ready false, so the catch detaches and closes the owners
        // already attached.
        if (isCancelled()) throw AudioStoreAdmissionCancelledException()
        // Setting ready is the commit point. After it, the cleanup passes leave owners attached.
        admission.ready = true
    } catch (error: Throwable) {
        reserved.forEachIndexed { index, store ->
            synchronized(store) {
                // An owner is detached only if it is the exact object this call attached. If
                // awaitAll never returned, owners is empty and getOrNull yields null, so only
                // stores whose owner is already null match.
                if (!admission.ready && store.directoryOwner === owners.getOrNull(index)) {
                    store.directoryOwner = null
                }
                if (store.directoryAdmission === admission) {
                    store.directoryAdmission = null
                }
            }
        }
        if (!admission.ready) owners.forEach(Closeable::close)
        throw error
    }
    // After a normal return ready is true, so this pass only clears this admission's marker from
    // each reserved store.
    reserved.forEachIndexed { index, store ->
        synchronized(store) {
            if (!admission.ready && store.directoryOwner === owners.getOrNull(index)) {
                store.directoryOwner = null
            }
            if (store.directoryAdmission === admission) {
                store.directoryAdmission = null
            }
        }
    }
    // Owners are closed only when the admission was never committed.
    if (!admission.ready) {
        owners.forEach(Closeable::close)
    }
}

/**
 * Builds the URI only after re-reading the provider's current identity for the recording and
 * confirming that it still matches the expected one. The request is then encoded as seven path
 * segments under the authority "<packageName>.recording-provider".
 * decodeVerifiedProviderPathSegments reverses the same layout.
 */
fun buildVerifiedProviderUri(context: Context, request: VerifiedProviderRequest): Uri {
    val expectedIdentity = request.expectedIdentity
    val storageType = request.storageType
    val sourceId = request.sourceId
    // The storage ID must be canonical for its storage type; the decoder applies the same test
    // again.
    require(recordingStorageIdIsValid(storageType, sourceId)) {
        "Provider recording must use a canonical storage ID"
    }
    val sourceUri = Uri.parse(sourceId)
    require(sourceUri.scheme == ContentResolver.SCHEME_CONTENT) {
        "Provider recording must use a content URI"
    }
    val currentIdentity = resolveProviderRecordingIdentity(
        context = context,
        storageType = storageType,
        sourceUri = sourceUri,
        recordedIdentity = expectedIdentity
    )
    // A blank expected identity never counts as stable, even if the resolver also returns a blank
    // one.
    val stable = expectedIdentity.isNotBlank() && providerRecordingIdentityMatches(
        expectedIdentity = expectedIdentity,
        actualIdentity = currentIdentity
    )
    require(stable) { "Recording changed in provider: $sourceId" }

    // FILE storage is refused here, and the decoder also rejects the FILE code, so FILE recordings
    // never travel through this URI.
    require(storageType != RecordingStorageType.FILE)
    require(sourceId.isNotBlank())
    require(expectedIdentity.isNotBlank())
    // The storage type travels as its numeric code. Text fields are base64url without padding, so
    // they contain no '/' and each stays a single path segment.
    val encodedStorageType = storageType.storageCode.toString()
    val encodedSourceId = encodeVerifiedProviderField(sourceId)
    val encodedExpectedIdentity = encodeVerifiedProviderField(expectedIdentity)
    val encodedMimeType = encodeVerifiedProviderField(request.mimeType.orEmpty())
    val encodedDisplayName = encodeVerifiedProviderField(request.displayName)
    // A negative size becomes 0, which matches the decoder's rule that rejects negative sizes.
    val sizeText = request.sizeBytes.coerceAtLeast(0L).toString()
    return listOf(
        "v1",
        encodedStorageType,
        encodedSourceId,
        encodedExpectedIdentity,
        encodedMimeType,
        encodedDisplayName,
        sizeText
    ).fold(
        Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("${context.packageName}.recording-provider"),
        Uri.Builder::appendPath
    ).build()
}

/**
 * Copies the source into a newly created target and records each phase through replace(old, new),
 * so an interrupted copy always leaves a record for recoverFileCopyPublication. In order, it
 * records RESERVED, creates the target exclusively, proves the path is the empty file its
 * descriptor created, records CREATED, streams the source while reporting progress, and syncs. It
 * then re-fingerprints the target against the source digest and records VERIFIED.
 */
internal fun NotifyFileReceiver.copyFileForPublication(
    sourceFile: File,
    targetFile: File,
    requestedName: String,
    sourceFingerprint: StableOutputFingerprint,
    purpose: FileCopyPurpose,
    onProgress: (Long, Long) -> Unit = { _, _ -> }
): FileCopyPublication {
    // The fingerprint must carry a digest; its byteCount and sha256 become the content the record
    // expects.
    val sourceDigest = sourceFingerprint.digest!!
    val reserved = FileCopyPublication(
        token = UUID.randomUUID().toString(),
        purpose = purpose,
        sourceId = sourceFile.absolutePath,
        requestedName = requestedName,
        targetId = targetFile.absolutePath,
        sourceIdentity = sourceFingerprint.fileKey.orEmpty(),
        byteCount = sourceDigest.byteCount,
        sha256Hex = sourceDigest.sha256.toHexString(),
        phase = FileCopyPhase.RESERVED,
        createdIdentity = "",
        targetIdentity = ""
    )
    // The record is saved before the file exists, so a crash between this point and creation
    // leaves a RESERVED entry whose target may be missing.
    replace(null, reserved)
    var exclusiveWriter: ReverbTextSheet? = null
    try {
        // With O_CREAT, O_EXCL fails with EEXIST if anything already exists at the path, and
        // O_NOFOLLOW refuses a final symlink, so a successful open always returns a file this call
        // created.
        val descriptor = Os.open(
            targetFile.path,
            OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_RDWR or
                OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
            438 // rw-rw-rw-
        )
        // If wrapping the descriptor fails, the descriptor is closed here. Any close failure is
        // attached as suppressed to the original error.
        val stream = try {
            FileOutputStream(descriptor)
        } catch (error: Throwable) {
            try {
                Os.close(descriptor)
            } catch (closeError: Throwable) {
                if (closeError !== error) error.addSuppressed(closeError)
            }
            throw error
        }
        exclusiveWriter = ReverbTextSheet(stream, descriptor)
    } catch (error: ErrnoException) {
        // Only EEXIST falls through, leaving exclusiveWriter null; any other errno becomes an
        // IOException with the RESERVED record still saved.
        if (error.errno != OsConstants.EEXIST) {
            throw IOException("Unable to exclusively create copied publication", error)
        }
    }
    // When the target already exists, the reservation is removed before FileAlreadyExistsException
    // is thrown.
    if (exclusiveWriter == null) {
        replace(reserved, null)
        throw FileAlreadyExistsException(targetFile.path)
    }
    val created = exclusiveWriter.use { writer ->
        val descriptor = writer.actions as FileDescriptor
        // A blank descriptor identity is treated as unavailable and aborts the copy.
        val createdIdentity = resolveFileDescriptorIdentity(descriptor)
            .takeIf(String::isNotBlank)
            ?: throw IOException("Copied publication creation identity is unavailable")
        // The path must resolve to an empty file whose key matches the open descriptor. Otherwise
        // something replaced or wrote to the path between the open and this check.
        val empty = readStableFileOutputFingerprint(targetFile, null)
        val emptyDigest = empty?.digest
        if (
            (writer.body as FileOutputStream).channel.size() != 0L || empty == null ||
            emptyDigest == null || emptyDigest.byteCount != 0L ||
            !fileDescriptorIdentityMatches(empty.fileKey.orEmpty(), createdIdentity)
        ) {
            throw IOException("Copied publication creation handoff changed")
        }
        // Makes the new directory entry durable before the CREATED record claims the file exists.
        requireNotNull(targetFile.parentFile).forceRecordingDirectoryDurable()
        val createdFingerprint = readStableFileOutputFingerprint(targetFile, null)
        // Confirms again, after the directory sync, that the path still names the descriptor's
        // file.
        if (!fileDescriptorIdentityMatches(createdFingerprint?.fileKey.orEmpty(), resolveFileDescriptorIdentity(descriptor))) {
            throw IOException("Copied publication changed during creation durability")
        }
        val published = reserved.copy(
            phase = FileCopyPhase.CREATED,
            createdIdentity = requireNotNull(empty.fileKey)
        )
        replace(reserved, published)
        // onProgress receives (bytes copied so far, expected total). For example, after two
        // 8192-byte writes of a 20000-byte source it gets (16384, 20000).
        var copiedBytes = 0L
        // Writes into the exclusive output while reporting progress.
        val counting = object : OutputStream() {
            override fun write(b: Int) {
                // Single-byte writes go through the array overload so they are written and counted
                // in the same way.
                write(byteArrayOf(b.toByte()), 0, 1)
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                (writer.body as FileOutputStream).write(b, off, len)
                copiedBytes += len
                onProgress(copiedBytes, sourceDigest.byteCount)
            }
        }
        PcmStreamNormalizer.readSource(sourceFile, sourceFingerprint) { input ->
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            CopyDigest(java.security.DigestInputStream(input, digest).copyTo(counting), digest.digest())
        }
        // File data is synced before the writer closes, so the verification below reads durable
        // content.
        descriptor.sync()
        published
    }
    // After close, the target is fingerprinted again. Its digest must match the source's, and it
    // must still be the same file object that was created.
    val actual = readStableFileOutputFingerprint(targetFile, null)
        ?: throw IOException("Unable to verify copied publication")
    val actualKey = actual.fileKey
    if (
        !sourceDigest.copyDigestMatches(actual.digest) ||
        !sameFileObjectAcrossRename(created.createdIdentity, actualKey.orEmpty())
    ) {
        throw IOException("Copied publication is not the complete created output")
    }
    // The directory is synced again before VERIFIED is recorded.
    requireNotNull(targetFile.parentFile).forceRecordingDirectoryDurable()
    // targetIdentity is the key read after the copy. For VERIFIED and later phases, the decoder
    // requires it to name the same object as createdIdentity.
    val verified = created.copy(
        phase = FileCopyPhase.VERIFIED,
        targetIdentity = requireNotNull(actualKey)
    )
    replace(created, verified)
    return verified
}

/**
 * CRC32.value is a Long from 0 to 2^32-1, and toInt keeps its low 32 bits, so a checksum of
 * 0xFFFFFFFF is returned as -1.
 */
internal fun ByteArray.crc32(offset: Int, length: Int): Int = CRC32().apply {
    update(this@crc32, offset, length)
}.value.toInt()

/**
 * WAV accepts any sample format. FLAC accepts only PCM_16 and throws IllegalArgumentException
 * otherwise. flacCompressionLevel reaches only the FLAC writer.
 */
internal fun createRecordingAudioWriter(
    context: Context,
    target: RecordingOutputTarget,
    format: ExportFormat,
    sampleRate: Int,
    channelCount: Int,
    sampleFormat: PcmSampleFormat,
    flacCompressionLevel: Int
): RecordingAudioWriter = when (format) {
    ExportFormat.WAV -> WavAudioFileWriter(
        context = context,
        target = target,
        sampleRate = sampleRate,
        channelCount = channelCount,
        sampleFormat = sampleFormat
    )
    ExportFormat.FLAC -> {
        require(sampleFormat == PcmSampleFormat.PCM_16) {
            "FLAC output requires 16-bit PCM; select 16-bit capture in Settings"
        }
        FlacAudioFileWriter(context, target, sampleRate, channelCount, flacCompressionLevel)
    }
}

/**
 * Parses the 12 '|'-separated fields written by encodeFileCopyPublication. Any malformed,
 * non-canonical or inconsistent record returns null. Exceptions from base64, UTF-8, UUID parsing
 * or require are caught by runCatching and also become null.
 */
internal fun decodeFileCopyPublication(value: String): FileCopyPublication? = runCatching {
    val fields = value.split('|')
    if (fields.size != 12 || fields[0] != "v1") return null

    // Decodes a field and accepts it only in its canonical encoding.
    fun decode(index: Int): String {
        val encoded = Base64.getUrlDecoder().decode(fields[index])
        // The charset decoder throws on malformed bytes instead of substituting replacement
        // characters.
        val decoded = Charsets.UTF_8.newDecoder()
            .decode(ByteBuffer.wrap(encoded))
            .toString()
        // Re-encoding must give back the exact field, so padded or otherwise different base64
        // spellings are rejected.
        require(encodeFileCopyField(decoded) == fields[index])
        return decoded
    }

    // The token must be a UUID in the exact form UUID.toString produces; an uppercase spelling
    // parses but fails the equality.
    val token = UUID.fromString(fields[1]).toString().takeIf { it == fields[1] } ?: return null
    // singleOrNull rejects both unknown codes and codes shared by more than one entry.
    val purpose = FileCopyPurpose.entries.singleOrNull { it.code.toString() == fields[2] } ?: return null
    val sourceFile = File(decode(3))
    val requestedName = decode(4)
    val targetFile = File(decode(5))
    val sourceIdentity = decode(6)
    // byteCount must be a canonical non-negative Long. "007" or "+7" parse but fail the round-trip
    // check, and zero is allowed only for CLAIM_RESTORE.
    val byteCount = fields[7].toLongOrNull() ?: return null
    val restorePublication = purpose == FileCopyPurpose.CLAIM_RESTORE
    if (byteCount < 0L || (byteCount == 0L && !restorePublication) || byteCount.toString() != fields[7]) {
        return null
    }
    val sha256Hex = fields[8]
    // The hash must be exactly 64 lowercase hex characters.
    if (sha256Hex.length != 64 || sha256Hex.any { it !in "0123456789abcdef" }) return null
    val phase = FileCopyPhase.entries.singleOrNull { it.code.toString() == fields[9] } ?: return null
    val createdIdentity = decode(10)
    val targetIdentity = decode(11)
    // Both paths must be absolute, different from each other and in the same parent directory.
    if (
        !sourceFile.isAbsolute || !targetFile.isAbsolute ||
        sourceFile == targetFile || sourceFile.parentFile != targetFile.parentFile
    ) return null
    if (!sourceFile.name.isDirectChildBasename() || !targetFile.name.isDirectChildBasename() ||
        !requestedName.isDirectChildBasename()
    ) return null
    // Non-restore records need recording-style names for both the requested and the target names.
    // Restore records instead need a source name that carries a deletion claim token and a target
    // name without one.
    if (!restorePublication) {
        if (!requestedName.isDiscoverableFileRecordingName() || !targetFile.name.isDiscoverableFileRecordingName()) {
            return null
        }
    }
    if (restorePublication) {
        if (sourceFile.name.deletionClaimTokenFromFileName() == null || targetFile.name.deletionClaimTokenFromFileName() != null) {
            return null
        }
    }
    if (sourceIdentity.isBlank()) return null
    // Phases compare by declaration order. RESERVED has no identities, CREATED has only
    // createdIdentity, and VERIFIED or later has both, which must name the same file object.
    if (phase >= FileCopyPhase.CREATED && createdIdentity.isBlank()) return null
    if (phase >= FileCopyPhase.VERIFIED && targetIdentity.isBlank()) return null
    if (phase >= FileCopyPhase.VERIFIED && !sameFileObjectAcrossRename(createdIdentity, targetIdentity)) return null
    if (phase == FileCopyPhase.RESERVED && (createdIdentity.isNotEmpty() || targetIdentity.isNotEmpty())) return null
    if (phase == FileCopyPhase.CREATED && targetIdentity.isNotEmpty()) return null

    // sourceId and targetId are rebuilt from File.path, so they hold the File-normalized form of
    // the stored path.
    FileCopyPublication(
        token = token,
        purpose = purpose,
        sourceId = sourceFile.path,
        requestedName = requestedName,
        targetId = targetFile.path,
        sourceIdentity = sourceIdentity,
        byteCount = byteCount,
        sha256Hex = sha256Hex,
        phase = phase,
        createdIdentity = createdIdentity,
        targetIdentity = targetIdentity
    )
}.getOrNull()

/**
 * Returns null only when base64url decoding throws; the String constructor replaces malformed
 * UTF-8 sequences instead of failing.
 */
internal fun decodeVerifiedProviderField(value: String): String? = runCatching {
    String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
}.getOrNull()

/** True when id is spelled canonically for its storage type: an absolute normal path or a content URI. */
internal fun recordingStorageIdIsValid(storageType: RecordingStorageType, id: String): Boolean =
    if (storageType == RecordingStorageType.FILE) {
        File(id).let { it.isAbsolute && it.normalize().path == id }
    } else {
        Uri.parse(id).let { it.scheme == ContentResolver.SCHEME_CONTENT && !it.authority.isNullOrEmpty() && it.normalizeScheme().toString() == id }
    }

internal fun decodeVerifiedProviderPathSegments(segments: List<String>): VerifiedProviderRequest? {
    if (segments.size != 7 || segments[0] != "v1") return null
    return VerifiedProviderRequest(
        storageType = segments[1].toIntOrNull()
            ?.let { RecordingStorageType.fromStorageCode(it) }
            ?.takeUnless { it == RecordingStorageType.FILE } ?: return null,
        sourceId = decodeVerifiedProviderField(segments[2])?.takeIf(String::isNotBlank) ?: return null,
        expectedIdentity = decodeVerifiedProviderField(segments[3])?.takeIf(String::isNotBlank) ?: return null,
        mimeType = decodeVerifiedProviderField(segments[4])?.takeIf(String::isNotBlank) ?: "audio/*",
        displayName = decodeVerifiedProviderField(segments[5])?.takeIf(String::isNotBlank) ?: "recording",
        sizeBytes = segments[6].toLongOrNull()?.takeIf { it >= 0L } ?: return null
    ).takeIf {
        recordingStorageIdIsValid(it.storageType, it.sourceId)
    }
}

/**
 * The URL-safe alphabet never produces '|', so encoded fields cannot break the delimiter split in
 * the decoder.
 */
internal fun encodeFileCopyField(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

/**
 * The field order must match decode indices 0 to 11. The token, codes, byteCount and sha256Hex are
 * written raw because the decoder checks them in raw form.
 */
internal fun encodeFileCopyPublication(publication: FileCopyPublication): String {
    val fields = listOf(
        "v1",
        publication.token,
        publication.purpose.code.toString(),
        encodeFileCopyField(publication.sourceId),
        encodeFileCopyField(publication.requestedName),
        encodeFileCopyField(publication.targetId),
        encodeFileCopyField(publication.sourceIdentity),
        publication.byteCount.toString(),
        publication.sha256Hex,
        publication.phase.code.toString(),
        encodeFileCopyField(publication.createdIdentity),
        encodeFileCopyField(publication.targetIdentity)
    )
    return fields.joinToString("|")
}

/**
 * Uses the same encoding as encodeFileCopyField; the result never contains '/', so it is safe as a
 * URI path segment.
 */
internal fun encodeVerifiedProviderField(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

/**
 * Returns the single verified non-restore publication whose target path and identity match this
 * FILE row, after confirming the file on disk still matches it. Non-FILE rows and rows with no
 * match return null, and more than one match throws.
 */
internal fun fileCopyPublicationForTarget(
    snapshot: FileCopyPublicationSnapshot,
    entity: RecordingEntity
): FileCopyPublication? {
    if (entity.storageType != RecordingStorageType.FILE) return null
    val matches = snapshot.records.filter {
        it.purpose != FileCopyPurpose.CLAIM_RESTORE &&
            it.targetId == entity.id &&
            it.targetIdentity == entity.fileIdentity &&
            it.phase >= FileCopyPhase.VERIFIED
    }
    if (matches.size > 1) {
        throw IOException("Conflicting FILE copy publication receipts")
    }
    val publication = matches.singleOrNull() ?: return null
    val current = PcmNormalizer.readCurrentVerifiedFileFingerprint(File(entity.id))
        ?: throw IOException("Copied publication is unavailable")
    if (!publication.matchesTarget(current)) {
        throw IOException("Copied publication changed before catalog acknowledgement")
    }
    return publication
}

/**
 * These are targets of RESERVED or CREATED records, whose files may be incomplete.
 */
internal fun pendingFileCopyCandidateIds(snapshot: FileCopyPublicationSnapshot): HashSet<String> {
    val pending = snapshot.records.filter { it.phase < FileCopyPhase.VERIFIED }
    return pending.mapTo(hashSetOf()) { it.targetId }
}

/**
 * A verified RENAME source is hidden only when both its source and its target currently carry
 * exactly the identities the record captured. For example, a record from A with identity s1 to B
 * with identity t1 hides A when B shows t1 and A shows s1. If A is known to neither map, its proof
 * is null and never equals s1.
 */
internal fun fileCopySourceIdsToHide(
    existingById: Map<String, RecordingEntity?>,
    catalogRows: List<RecordingEntity>,
    records: List<FileCopyPublication>
): Set<String> {
    if (records.isEmpty()) return emptySet()
    val renamePublications =
        records.filter { it.purpose == FileCopyPurpose.RENAME && it.phase >= FileCopyPhase.VERIFIED }
    if (renamePublications.isEmpty()) return emptySet()
    val proofs = HashMap<String, String?>()
    renamePublications.forEach {
        proofs[it.sourceId] = existingById[it.sourceId]?.fileIdentity
        proofs[it.targetId] = existingById[it.targetId]?.fileIdentity
    }
    // Catalog rows override existingById, but only for ids already collected as proofs.
    catalogRows.forEach { entity ->
        if (proofs.containsKey(entity.id)) proofs[entity.id] = entity.fileIdentity
    }
    return renamePublications
        .filter {
            proofs[it.targetId] == it.targetIdentity &&
                proofs[it.sourceId] == it.sourceIdentity
        }
        .mapTo(hashSetOf()) { it.sourceId }
}

/**
 * Removes rows for incomplete copy targets and for superseded rename sources. If the journal
 * snapshot fails, the rows are returned unchanged; the failure is reported at most once through
 * the shared unavailableJournalIncident, and not at all once it is retired.
 */
internal fun filterFileCopyCatalogRows(
    context: Context,
    rows: ArrayList<RecordingEntity>
): List<RecordingEntity> {
    if (rows.none { it.storageType == RecordingStorageType.FILE }) return rows
    val snapshot = try {
        FileCopyPublications.snapshot(context)
    } catch (error: Exception) {
        val incident = unavailableJournalIncident
        // The flag is checked and set under the lock, so concurrent callers report at most one
        // incident.
        synchronized(incident) {
            if (incident.reported || incident.retired) return rows
            incident.reported = true
        }
        RecordingIncidentStore.recordUnexpectedErrorInBackground(
            context,
            "File publication preserved for recovery",
            error
        )
        return rows
    }
    if (snapshot.records.isEmpty()) return rows
    val hidden = pendingFileCopyCandidateIds(snapshot) +
        fileCopySourceIdsToHide(emptyMap(), rows, snapshot.records)
    return rows.filterNot { it.id in hidden }
}

/**
 * Finishes a verified CLAIM_RESTORE. The target must still match; a present claim source must be
 * retired by assertClaimedName; the claim's absence is then confirmed, its directory synced and
 * the target checked once more. Only then is the record removed. Every failure throws
 * FileCopyRecoveryRequired and keeps the record.
 */
fun finishDeletionClaimCopyOwned(
    receiver: NotifyFileReceiver,
    publication: FileCopyPublication,
    assertClaimedName: (FileCopyPublication) -> Boolean
) {
    val claimSourceId = publication.sourceId
    val currentTargetId = publication.targetId
    check(
        publication.purpose == FileCopyPurpose.CLAIM_RESTORE &&
            publication.phase >= FileCopyPhase.VERIFIED
    )
    val observedTarget = PcmNormalizer.readCurrentVerifiedFileFingerprint(File(currentTargetId))
    if (observedTarget == null || !publication.matchesTarget(observedTarget)) {
        throw FileCopyRecoveryRequired(
            "Restored target changed; hidden claim remains preserved",
            null
        )
    }
    // PRESENT requires the callback to retire the claim, MISSING means it is already gone, and
    // UNAVAILABLE aborts.
    when (PcmNormalizer.observeStoragePath(File(claimSourceId)).state) {
        StoragePathState.PRESENT -> {
            if (!assertClaimedName(publication)) {
                throw FileCopyRecoveryRequired(
                    "Restored target is durable; existing claim retirement remains pending",
                    null
                )
            }
        }
        StoragePathState.MISSING -> Unit
        StoragePathState.UNAVAILABLE -> throw FileCopyRecoveryRequired(
            "Restored claim state is unavailable",
            null
        )
    }
    // The claim path is observed again after the callback, since only a confirmed MISSING may
    // proceed.
    if (PcmNormalizer.observeStoragePath(File(claimSourceId)).state != StoragePathState.MISSING) {
        throw FileCopyRecoveryRequired("Existing claim absence is not confirmed", null)
    }
    // Makes the claim's removal durable before the journal record is dropped.
    requireNotNull(File(claimSourceId).parentFile).forceRecordingDirectoryDurable()
    val observedClaim = readStableFileOutputFingerprint(File(currentTargetId), null)
    val unchangedClaim = observedClaim != null && publication.matchesTarget(observedClaim)
    if (!unchangedClaim) {
        throw FileCopyRecoveryRequired(
            "Restored target changed before recovery ownership could retire",
            null
        )
    }
    // Removing the record is the last step and runs only after every check above has passed.
    receiver.replace(publication, null)
}

/**
 * Always false below Android 11, whatever the storage manager status would be.
 */
fun hasAllFilesAccess(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        Environment.isExternalStorageManager()

/**
 * Returns true when this SDK needs no read permission, that is, when recordingAudioReadPermission
 * returns null.
 */
fun hasRecordingAudioReadPermission(context: Context): Boolean =
    recordingAudioReadPermission()?.let { permission ->
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    } ?: true

/**
 * Inside FileCopyPublications.withSource, resumes a matching publication or starts a new
 * CLAIM_RESTORE copy to targetFile, then finishes it using retireClaim.
 */
internal fun moveClaimForRecovery(
    context: Context,
    sourceFile: File,
    targetFile: File,
    retireClaim: (FileCopyPublication) -> Boolean = ::retireCopiedDeletionClaim
) {
    FileCopyPublications.withSource(sourceFile) {
        val receiver = NotifyFileReceiver(context)
        val fingerprint = readStableFileOutputFingerprint(sourceFile)
            ?: throw FileCopyRecoveryRequired("Claim source fingerprint is unavailable", null)
        val publication = recoverFileCopyPublication(receiver, sourceFile, targetFile.name, fingerprint)
            ?: receiver.copyFileForPublication(
                sourceFile = sourceFile,
                targetFile = targetFile,
                requestedName = targetFile.name,
                sourceFingerprint = fingerprint,
                purpose = FileCopyPurpose.CLAIM_RESTORE
            )
        finishDeletionClaimCopyOwned(receiver, publication, retireClaim)
    }
}

/** Tries the app-specific settings page first, then the general all-files access list. */
fun openAllFilesAccessReview(context: Context): Boolean {
    // Both settings actions exist only from Android 11, so older devices get false without trying.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    // any stops at the first intent that starts. A missing activity or a SecurityException counts
    // as failure, and false is returned when both intents fail.
    return listOf(
        Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.fromParts("package", context.packageName, null)
        ),
        Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
    ).any { intent ->
        try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}

/**
 * Feeds one visualization frame to the blob view. It stores silence suppression and clamped
 * activity, reduces the spectrum to 8 peak bands, and marks the signal time when activity exceeds
 * 0.006. When the signal has just become recent while a frame is already posted, the callback is
 * reposted at once; otherwise ensureAnimationState runs.
 */
fun AudioReactiveBlobView.present(frame: ReverbService.VisualizationFrame) {
    val bins = frame.bins
    val hadRecentAudioSignal = hasRecentAudioSignal()
    silenceSuppressed = frame.silenceSuppressed
    targetActivity = frame.activity.coerceIn(0f, 1f)
    if (bins.isEmpty()) {
        targetBands.fill(0f)
    } else {
        // Each of the 8 bands takes the peak of its slice of the spectrum.
        for (band in 0 until 8) {
            // With 20 bins, band 0 covers bins 0-1 and band 7 covers bins 17-19. With 3 bins,
            // bands 0 to 2 all read bin 0, because end is raised to at least start + 1 and capped
            // at the bin count.
            val start = bins.size * band / 8
            val end = maxOf(start + 1, bins.size * (band + 1) / 8).coerceAtMost(bins.size)
            // peak starts at 0, so negative bins never lower a band below 0.
            var peak = 0f
            for (index in start until end) {
                peak = maxOf(peak, bins[index])
            }
            targetBands[band] = peak.coerceIn(0f, 1f)
        }
    }
    if (targetActivity > 0.006f) {
        lastAudioSignalNanos = System.nanoTime()
    }
    // hadRecentAudioSignal was captured before the timestamp update, so this detects the change
    // from silent to active.
    if (!hadRecentAudioSignal && hasRecentAudioSignal() && framePosted) {
        choreographer.removeFrameCallback(frameCallback)
        framePosted = false
        postNextFrame(true)
        return
    }
    ensureAnimationState(true)
}

/**
 * Masking each byte with 0xff undoes sign extension; bytes 01 02 03 04 give 0x04030201. offset + 3
 * must be in bounds.
 */
fun readIntLE(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() and 0xff) or
        ((bytes[offset + 1].toInt() and 0xff) shl 8) or
        ((bytes[offset + 2].toInt() and 0xff) shl 16) or
        ((bytes[offset + 3].toInt() and 0xff) shl 24)

/**
 * Reads 8 bytes with index 0 as the least significant byte, masking each byte the same way as
 * readIntLE.
 */
fun readLongLE(bytes: ByteArray, offset: Int): Long {
    var value = 0L
    for (index in 0 until 8) {
        value = value or ((bytes[offset + index].toLong() and 0xffL) shl (index * 8))
    }
    return value
}

/**
 * Android 13 and later use READ_MEDIA_AUDIO, and Android 10 to 12 use READ_EXTERNAL_STORAGE. Below
 * Android 10 the result is null, which callers treat as no check needed.
 */
fun recordingAudioReadPermission(): String? = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> "android.permission.READ_MEDIA_AUDIO"
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> "android.permission.READ_EXTERNAL_STORAGE"
    else -> null
}

/**
 * Finds the single journal record that matches this source and fingerprint, and acts by phase. A
 * RESERVED target that is missing or not a regular file is dropped, returning null. A RESERVED
 * file, or a CREATED file with incomplete content, is preserved and the call throws. A CREATED
 * file with complete content is synced and promoted to VERIFIED. VERIFIED or CATALOGED is returned
 * if the target is unchanged.
 */
internal fun recoverFileCopyPublication(
    receiver: NotifyFileReceiver,
    sourceFile: File,
    requestedName: String,
    sourceFingerprint: StableOutputFingerprint
): FileCopyPublication? {
    val matching = FileCopyPublications.snapshot(receiver.appContext).records
        .filter { it.matchesSource(sourceFile, sourceFingerprint) }
    if (matching.isEmpty()) return null
    if (matching.size != 1) throw FileCopyRecoveryRequired("Conflicting FILE publication attempts", null)
    val publication = matching.single()
    val state = publication.phase
    val targetFile = File(publication.targetId)
    // A RESERVED record accepts any name. Later phases must match either the requested name or the
    // target's actual basename.
    val recoveryNameMatches =
        state == FileCopyPhase.RESERVED ||
            publication.requestedName == requestedName ||
            targetFile.name == requestedName
    if (!recoveryNameMatches) {
        throw FileCopyRecoveryRequired("An earlier FILE publication needs recovery", null)
    }
    val reservedAbsence = state == FileCopyPhase.RESERVED &&
        PcmNormalizer.observeStoragePath(targetFile).state == StoragePathState.MISSING
    if (reservedAbsence) {
        requireNotNull(targetFile.parentFile).forceRecordingDirectoryDurable()
        receiver.replace(publication, null)
        return null
    }
    // This is true only when the path is present but not a regular file; MISSING or UNAVAILABLE
    // give null, not false.
    val initialReservedFile = state == FileCopyPhase.RESERVED &&
        PcmNormalizer.observeStoragePath(targetFile).let {
            if (it.state == StoragePathState.PRESENT) it.isRegularFile else null
        } == false
    if (initialReservedFile) {
        requireNotNull(targetFile.parentFile).forceRecordingDirectoryDurable()
        receiver.replace(publication, null)
        return null
    }
    // Verified phases use the verified-fingerprint reader, and earlier phases use the stable
    // reader.
    val observedFingerprint = if (state >= FileCopyPhase.VERIFIED) {
        PcmNormalizer.readCurrentVerifiedFileFingerprint(targetFile)
    } else {
        readStableFileOutputFingerprint(targetFile, null)
    }
    if (observedFingerprint == null) {
        throw FileCopyRecoveryRequired("Copied publication is absent or unavailable; source is retained", null)
    }
    val currentFingerprint = observedFingerprint
    when (state) {
        FileCopyPhase.RESERVED -> {
            val fingerprint = currentFingerprint
            val error = FileCopyRecoveryRequired(
                "Interrupted file creation preserved; retry will choose another name",
                null
            )
            receiver.preserveIncomplete(publication, fingerprint, error)
            throw error
        }
        FileCopyPhase.CREATED -> {
            if (sameFileObjectAcrossRename(publication.createdIdentity, currentFingerprint.fileKey.orEmpty())) {
                // A full digest match on the same file object means the copy finished before the
                // interruption, so it falls through to promotion. A partial copy is preserved
                // instead.
                val rewritten = publication.sourceFingerprint().digest.copyDigestMatches(currentFingerprint.digest)
                if (!rewritten) {
                    val error = FileCopyRecoveryRequired(
                        "Incomplete copied publication preserved; retry will choose another name",
                        null
                    )
                    receiver.preserveIncomplete(publication, currentFingerprint, error)
                    throw error
                }
            } else {
                throw FileCopyRecoveryRequired("Copied publication changed; both files are preserved", null)
            }
        }
        FileCopyPhase.VERIFIED, FileCopyPhase.CATALOGED -> {
            if (!publication.matchesTarget(currentFingerprint)) {
                throw FileCopyRecoveryRequired("Verified copied publication changed", null)
            }
            return publication
        }
    }
    // The path is reopened and checked to name the fingerprinted file before fsync, and checked
    // again after it, so the sync applies to the file the record describes.
    FileInputStream(targetFile).use { input ->
        val identity = currentFingerprint.fileKey.orEmpty()
        val positionedIdentity = resolveFileDescriptorIdentity(input.fd)
        if (!fileDescriptorIdentityMatches(identity, positionedIdentity)) {
            throw IOException("Copied publication changed before durability")
        }
        input.fd.sync()
        val durableIdentity = resolvePathIdentity(targetFile, PathIdentityKind.FILE)
        if (!fileIdentityMatches(identity, durableIdentity)) {
            throw IOException("Copied publication changed during durability")
        }
    }
    // The directory is synced before VERIFIED is recorded, as in the normal copy path.
    requireNotNull(targetFile.parentFile).forceRecordingDirectoryDurable()
    val verified = publication.copy(
        phase = FileCopyPhase.VERIFIED,
        targetIdentity = requireNotNull(currentFingerprint.fileKey)
    )
    receiver.replace(publication, verified)
    return verified
}

/**
 * Follows the cause chain up to 32 levels and stops on a cycle. Reporting is skipped for
 * cancellations, expected rename consent rejections, incidents owned by recovery, and
 * DurableSaveLifetimeRejectedException without suppressed errors. For example, an IOException
 * caused by a CancellationException is not reported.
 */
internal fun reportUnexpectedRecordingOperationFailure(
    context: Context,
    operation: String,
    error: Throwable
) {
    val visited = IdentityHashMap<Throwable, Boolean>()
    var current: Throwable? = error
    var depth = 0
    var shouldReport = true
    while (depth < 32) {
        val value = current ?: break
        // The IdentityHashMap detects a cycle in the cause links by reference, even when a
        // throwable overrides equals.
        if (visited.put(value, true) != null) break
        if (value is DurableSaveLifetimeRejectedException) {
            // Rejections are reported only when they carry suppressed failures.
            shouldReport = value.suppressed.isNotEmpty()
            break
        }
        val cancelled = value is CancellationException
        val expectedRenameRejection = value is RecordingRenameDefiniteFailure &&
            value.expectedConsentRejection != null
        val ownedByRecovery = value is FileCopyIncidentException && value.incidentOwnedByRecovery
        if (cancelled || expectedRenameRejection || ownedByRecovery) {
            shouldReport = false
            break
        }
        current = value.cause
        depth++
    }
    if (!shouldReport) return
    RecordingIncidentStore.recordUnexpectedErrorInBackground(context, operation, error)
}

/**
 * Resumes from the record's own source, requested name and fingerprint. It returns false when
 * recovery cleared the record without a copy, and true after finishing the restore.
 */
internal fun resumeDeletionClaimCopyOwned(
    receiver: NotifyFileReceiver,
    publication: FileCopyPublication,
    assertClaimedName: (FileCopyPublication) -> Boolean
): Boolean {
    check(publication.purpose == FileCopyPurpose.CLAIM_RESTORE)
    val completed = recoverFileCopyPublication(
        receiver = receiver,
        sourceFile = File(publication.sourceId),
        requestedName = publication.requestedName,
        sourceFingerprint = publication.sourceFingerprint()
    ) ?: return false
    finishDeletionClaimCopyOwned(receiver, completed, assertClaimedName)
    return true
}

/**
 * Returns false for records that are not restores, are not yet verified, or whose source name has
 * no claim token. Otherwise it describes the claim file as the source and the restored file as the
 * target, replays the claimed deletion, and returns true only for DELETED.
 */
internal fun retireCopiedDeletionClaim(completed: FileCopyPublication): Boolean {
    val sourceId = completed.sourceId
    val isDeletionClaim = completed.purpose == FileCopyPurpose.CLAIM_RESTORE
    val verifiedRestore = completed.phase >= FileCopyPhase.VERIFIED
    if (!isDeletionClaim || !verifiedRestore) return false
    val claimedFile = File(sourceId)
    val claimToken = claimedFile.name.deletionClaimTokenFromFileName() ?: return false
    val intent = PendingDeletionIntent(
        id = sourceId,
        byteCount = completed.byteCount,
        sha256Hex = completed.sha256Hex,
        assetDeleted = false,
        storageType = RecordingStorageType.FILE,
        claimToken = claimToken,
        fileIdentity = completed.sourceIdentity,
        moveTargetStorageType = RecordingStorageType.FILE,
        moveTargetId = completed.targetId,
        moveTargetIdentity = completed.targetIdentity
    )
    return replayClaimedFileDeletion(
        intent = intent,
        sourceFile = claimedFile,
        currentIntent = { intent }
    ) == FileDeletionClaimResult.DELETED
}

/**
 * The token of a deletion claim name ".claim-TOKEN.NAME", where TOKEN is a UUID as UUID.toString
 * writes it; null for any other name.
 */
internal fun String.deletionClaimTokenFromFileName(): String? {
    if (!startsWith(".claim-")) return null
    val token = removePrefix(".claim-").substringBefore('.', "")
    return runCatching { UUID.fromString(token).toString() }.getOrNull()?.takeIf { it == token }
}

/**
 * Deletes the claim file of intent only while intent is still current and the file is the object
 * and content the claim recorded. A file already gone counts as DELETED, another object or content
 * is kept as MISMATCH_PRESERVED, and anything that cannot be checked or deleted now gives RETRY.
 */
internal fun replayClaimedFileDeletion(
    intent: PendingDeletionIntent,
    sourceFile: File,
    currentIntent: () -> PendingDeletionIntent?
): FileDeletionClaimResult {
    val directory = sourceFile.parentFile
    if (currentIntent() != intent || directory == null) return FileDeletionClaimResult.RETRY
    when (PcmNormalizer.observeStoragePath(sourceFile).state) {
        StoragePathState.PRESENT -> Unit
        StoragePathState.MISSING -> {
            directory.forceRecordingDirectoryDurable()
            return FileDeletionClaimResult.DELETED
        }
        StoragePathState.UNAVAILABLE -> return FileDeletionClaimResult.RETRY
    }
    val observed = replayClaimedFileDeletionFingerprint(sourceFile, intent.fileIdentity.orEmpty())
        ?: return FileDeletionClaimResult.RETRY
    val expected = StableOutputFingerprint(
        CopyDigest(intent.byteCount, runCatching { intent.sha256Hex.hexToByteArray() }.getOrDefault(ByteArray(0))),
        intent.fileIdentity
    )
    if (!stableOutputFingerprintMatches(RecordingStorageType.FILE, expected, observed)) {
        return FileDeletionClaimResult.MISMATCH_PRESERVED
    }
    // The intent is checked once more right before the file goes.
    if (currentIntent() != intent || !sourceFile.delete()) return FileDeletionClaimResult.RETRY
    directory.forceRecordingDirectoryDurable()
    return FileDeletionClaimResult.DELETED
}

/**
 * Only a positive delta saturates; for example, safeAdd(Long.MAX_VALUE - 1, 5) returns
 * Long.MAX_VALUE.
 */
fun safeAdd(value: Long, delta: Long): Long {
    if (delta > 0L && value > Long.MAX_VALUE - delta) {
        return Long.MAX_VALUE
    }
    return value + delta
}

/**
 * Gives the forward distance modulo 2^32: from 0xFFFFFFF0 to 0x10 is 32, and from 5 to 3 is
 * 4294967294.
 */
fun unsignedDistance(from: UInt, to: UInt): Long =
    (to.toLong() - from.toLong()) and 0xffffffffL

/**
 * Runs block while holding mutex, and only if isAdmitted is still true once the lock is held;
 * otherwise it returns false without running block.
 */
internal suspend fun withMoveAvailabilityAdmission(
    mutex: Mutex,
    isAdmitted: () -> Boolean,
    block: suspend () -> Boolean
): Boolean = mutex.withLock {
    if (!isAdmitted()) return@withLock false
    block()
}

/**
 * toByte keeps the low 8 bits of each shift; 0x04030201 is written as 01 02 03 04.
 */
fun writeIntLE(bytes: ByteArray, offset: Int, value: Int) {
    bytes[offset] = value.toByte()
    bytes[offset + 1] = (value ushr 8).toByte()
    bytes[offset + 2] = (value ushr 16).toByte()
    bytes[offset + 3] = (value ushr 24).toByte()
}

/**
 * The parameter order (offset, value, bytes) differs from writeIntLE. Index 0 receives the least
 * significant byte.
 */
fun writeLongLE(offset: Int, value: Long, bytes: ByteArray) {
    for (index in 0 until 8) {
        bytes[offset + index] = (value ushr (index * 8)).toByte()
    }
}

/** A name that stands for a direct child of its folder: not empty, not "." or "..", no separator or NUL. */
internal fun String.isDirectChildBasename(): Boolean =
    isNotEmpty() && this != "." && this != ".." && '/' !in this && '\u0000' !in this

/** A direct child name that a FILE listing shows as a recording: hidden (dot) names are staging objects. */
internal fun String.isDiscoverableFileRecordingName(): Boolean = isDirectChildBasename() && !startsWith(".")
