/*
 * Where saves write and how an output becomes a recording. The default folder is Music/Reverb:
 * its files directly (FILE) where the app may manage all files or below Android 10, else the
 * MediaStore rows of that folder; a chosen document tree takes SAF documents. An output is first
 * created under a hidden staging name (MediaStore: a pending row), written and verified, and
 * then published under its display name without replacing anything. Verified outputs are marked
 * by job id until a save completes, so that recovery can tell them from strays.
 */
package app.garravan.reverb

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import org.json.JSONObject

private const val MEDIA_STORE_DIRECTORY_ID = "mediastore:external:Music/Reverb"

/** Music/Reverb on shared storage. */
fun getSharedMusicRecordingsDirectory(): File =
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Reverb")

private fun defaultFolderHoldsFiles() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasAllFilesAccess()

/** The id of the folder saves go to: the canonical tree id of treeUri, else the default folder's. */
fun getOutputDirectoryId(context: Context, treeUri: Uri?): String =
    treeUri?.let { canonicalDocumentTreeId(it.toString()) }
        ?: if (defaultFolderHoldsFiles()) getSharedMusicRecordingsDirectory().absolutePath else MEDIA_STORE_DIRECTORY_ID

/** True when the document id names a document below the root of the tree treeId. */
fun documentRecordingBelongsToTree(documentId: String, treeId: String): Boolean = runCatching {
    val document = Uri.parse(documentId)
    val tree = Uri.parse(treeId)
    document.authority == tree.authority &&
        DocumentsContract.getDocumentId(document).startsWith(DocumentsContract.getTreeDocumentId(tree) + "/")
}.getOrDefault(false)

/** A verified output stays saved when only the catalog write failed: the next refresh lists it. */
fun catalogRegistrationFailureAllowsVerifiedSaveSuccess(failure: Exception): Boolean = failure is SQLException

/** True once file is absent and its folder's entries are durable, so the absence survives a crash. */
fun confirmMissingFileRecordingDurable(file: File): Boolean {
    if (file.exists()) return false
    // A missing folder means nothing was ever created in it.
    val directory = requireNotNull(file.parentFile).takeIf(File::isDirectory) ?: return true
    forceRecordingDirectoryDurable(directory)
    return !file.exists()
}

/** "FLAC · 48 kHz · Stereo · 16-bit PCM", with the compression level for FLAC. */
fun buildCodecSummary(
    context: Context,
    format: ExportFormat,
    sampleRate: Int,
    channelCount: Int,
    sampleFormat: PcmSampleFormat,
    flacCompressionLevel: Int,
): String = listOfNotNull(
    format.name + if (format == ExportFormat.FLAC) " $flacCompressionLevel" else "",
    "%.1f kHz".format(java.util.Locale.ROOT, sampleRate / 1000.0).replace(".0 ", " "),
    context.getString(if (channelCount == 1) R.string.channel_mode_mono else R.string.channel_mode_stereo),
    context.getString(sampleFormat.labelRes),
).joinToString(" · ")

private fun mediaStoreCollection() = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

private fun extensionOf(name: String) = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }

/**
 * Creates the staging object of a new output in treeUri, or in the default folder. onCreationName
 * gets the staging name before the object exists, so a crash in between can be checked with
 * durableSaveCreationAttemptIsAbsent.
 */
fun createOutputTargetInDirectory(
    context: Context,
    treeUri: Uri?,
    displayName: String,
    mimeType: String,
    startedAtMillis: Long,
    kind: StagingOutputKind,
    onCreationName: (String) -> Unit,
): RecordingOutputTarget {
    val creationName = ".reverb-${kind.legacyWireName}-${UUID.randomUUID()}${extensionOf(displayName)}"
    val directoryId = getOutputDirectoryId(context, treeUri)
    val resolver = context.contentResolver
    onCreationName(creationName)
    if (treeUri != null) {
        val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        val uri = DocumentsContract.createDocument(resolver, parent, mimeType, creationName)
            ?: throw IOException("Output document could not be created")
        val identity = resolveProviderRecordingIdentity(context, RecordingStorageType.SAF_TREE, uri, "").orEmpty()
        return RecordingOutputTarget(uri.toString(), RecordingStorageType.SAF_TREE, directoryId, displayName, mimeType, null, uri, identity, null, true)
    }
    if (directoryId == MEDIA_STORE_DIRECTORY_ID) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, creationName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Reverb/")
            put(MediaStore.MediaColumns.DATE_TAKEN, startedAtMillis)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(mediaStoreCollection(), values) ?: throw IOException("Output row could not be created")
        val identity = resolveProviderRecordingIdentity(context, RecordingStorageType.MEDIA_STORE, uri, "").orEmpty()
        return RecordingOutputTarget(uri.toString(), RecordingStorageType.MEDIA_STORE, directoryId, displayName, mimeType, null, uri, identity, null, true)
    }
    val directory = File(directoryId)
    if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Output folder is unavailable")
    val file = File(directory, creationName)
    if (!file.createNewFile()) throw IOException("Output file already exists")
    forceRecordingDirectoryDurable(directory)
    val identity = resolvePathIdentity(file, PathIdentityKind.FILE).orEmpty()
    return RecordingOutputTarget(file.absolutePath, RecordingStorageType.FILE, directoryId, displayName, mimeType, file, null, identity, null, true)
}

/** True when no object of an interrupted creation named creationName exists in the folder. */
fun durableSaveCreationAttemptIsAbsent(context: Context, directoryId: String, creationName: String): Boolean {
    val treeId = canonicalDocumentTreeId(directoryId)
    if (treeId != null) {
        val tree = Uri.parse(treeId)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        return context.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.none { it == creationName } }
            ?: false
    }
    if (directoryId == MEDIA_STORE_DIRECTORY_ID) {
        return context.contentResolver.query(
            mediaStoreCollection(), arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(creationName), null,
        )?.use { it.count == 0 } ?: false
    }
    return confirmMissingFileRecordingDurable(File(directoryId, creationName))
}

/** Whether the output object id is there, gone, or can't be told. */
fun outputCleanupAssetState(context: Context, storageType: RecordingStorageType, id: String): OutputCleanupAssetState =
    if (storageType == RecordingStorageType.FILE) {
        when (PcmNormalizer.observeStoragePath(File(id)).state) {
            StoragePathState.MISSING -> OutputCleanupAssetState.MISSING
            StoragePathState.PRESENT -> OutputCleanupAssetState.PRESENT
            else -> OutputCleanupAssetState.UNAVAILABLE
        }
    } else {
        try {
            context.contentResolver.query(Uri.parse(id), null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) OutputCleanupAssetState.PRESENT else OutputCleanupAssetState.MISSING
            } ?: OutputCleanupAssetState.UNAVAILABLE
        } catch (missing: java.io.FileNotFoundException) {
            OutputCleanupAssetState.MISSING
        } catch (failure: RuntimeException) {
            OutputCleanupAssetState.UNAVAILABLE
        }
    }

/** True when observed was read from the very object the staging target was created as. */
fun stagingFingerprintMatchesCreatedObject(staged: RecordingOutputTarget, observed: StableOutputFingerprint): Boolean =
    if (staged.storageType == RecordingStorageType.FILE) {
        sameFileObjectAcrossRename(staged.stagingIdentity, observed.fileKey)
    } else {
        val created = PcmNormalizer.parseDocumentNativeIdentity(staged.stagingIdentity)
        val seen = observed.providerIdentity?.let(PcmNormalizer::parseDocumentNativeIdentity)
        created != null && seen != null && created.id == seen.id && created.device == seen.device && created.inode == seen.inode
    }

/** The proof that cleanup of owner checks: the verified content under owner's published identity. */
fun outputCleanupFingerprintForTarget(owner: RecordingOutputTarget, proof: StableOutputFingerprint): StableOutputFingerprint =
    if (owner.storageType == RecordingStorageType.FILE) proof else proof.copy(providerIdentity = owner.providerIdentity ?: proof.providerIdentity)

/**
 * Publishes a verified staging output under its display name without replacing another object
 * (a FILE gets " (2)", " (3)"... when the name is taken) and returns the published target.
 * onPublishing gets the final name right before the object changes.
 */
fun finalizeOutputTarget(
    context: Context,
    target: RecordingOutputTarget,
    proof: StableOutputFingerprint,
    onProgress: (Long, Long) -> Unit = { _, _ -> },
    onPublishing: (String) -> Unit = {},
): RecordingOutputTarget {
    val current = readStableOutputFingerprint(context, target.storageType, target.id, target.stagingIdentity)
    if (current == null || !stableOutputFingerprintMatches(target.storageType, proof, current)) {
        throw IOException("Staged output changed before publication")
    }
    onProgress(0L, proof.digest.byteCount)
    val resolver = context.contentResolver
    val published = when (target.storageType) {
        RecordingStorageType.FILE -> {
            val staging = requireNotNull(target.file)
            val directory = requireNotNull(staging.parentFile)
            val base = target.displayName.removeSuffix(extensionOf(target.displayName))
            val name = generateSequence(1) { it + 1 }
                .map { if (it == 1) target.displayName else "$base ($it)${extensionOf(target.displayName)}" }
                .first { !File(directory, it).exists() }
            onPublishing(name)
            val file = File(directory, name)
            // Files.move without REPLACE_EXISTING refuses an existing target.
            Files.move(staging.toPath(), file.toPath())
            forceRecordingDirectoryDurable(directory)
            target.copy(id = file.absolutePath, displayName = name, file = file, staging = false)
        }
        RecordingStorageType.MEDIA_STORE -> {
            val uri = requireNotNull(target.uri)
            onPublishing(target.displayName)
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, target.displayName)
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            if (resolver.update(uri, values, null, null) != 1) throw IOException("Output row could not be published")
            target.copy(displayName = mediaStoreDisplayName(context, uri) ?: target.displayName, staging = false)
        }
        RecordingStorageType.SAF_TREE -> {
            onPublishing(target.displayName)
            val uri = DocumentsContract.renameDocument(resolver, requireNotNull(target.uri), target.displayName) ?: requireNotNull(target.uri)
            target.copy(id = uri.toString(), uri = uri, staging = false)
        }
    }
    onProgress(proof.digest.byteCount, proof.digest.byteCount)
    if (published.storageType == RecordingStorageType.FILE) return published
    return published.copy(
        providerIdentity = resolveProviderRecordingIdentity(context, published.storageType, requireNotNull(published.uri), target.stagingIdentity)
            ?: throw IOException("Published output is unavailable"),
    )
}

private fun mediaStoreDisplayName(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }

/**
 * After a crash during publication: null while the staging object is still unpublished, so the
 * caller publishes it again, else the target as it was published.
 */
fun recoverDurableSavePublication(context: Context, target: RecordingOutputTarget, proof: StableOutputFingerprint): RecordingOutputTarget? {
    when (target.storageType) {
        RecordingStorageType.FILE -> {
            if (requireNotNull(target.file).exists()) return null
            val published = File(target.directoryId).listFiles().orEmpty().firstOrNull { file ->
                !file.name.startsWith(".") &&
                    readStableFileOutputFingerprint(file)?.let { verifiedSaveOutputFingerprintMatches(RecordingStorageType.FILE, proof, it) } == true
            } ?: throw IOException("Interrupted publication could not be found")
            return target.copy(id = published.absolutePath, displayName = published.name, file = published, staging = false)
        }
        RecordingStorageType.MEDIA_STORE -> {
            val uri = requireNotNull(target.uri)
            val pending = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)
                ?.use { if (it.moveToFirst()) it.getInt(0) else null }
                ?: throw IOException("Interrupted publication could not be found")
            if (pending != 0) return null
            return target.copy(
                displayName = mediaStoreDisplayName(context, uri) ?: target.displayName,
                providerIdentity = resolveProviderRecordingIdentity(context, target.storageType, uri, target.stagingIdentity),
                staging = false,
            )
        }
        // A renamed document may keep its uri; publishing it again under the same name is harmless.
        // One whose uri changed is found among the tree's children by its verified content.
        RecordingStorageType.SAF_TREE -> {
            // A provider answers a query for a gone document with no cursor, so only a present one is republished.
            if (outputCleanupAssetState(context, target.storageType, target.id) == OutputCleanupAssetState.PRESENT) return null
            val tree = Uri.parse(canonicalDocumentTreeId(target.directoryId) ?: throw IOException("Interrupted publication could not be found"))
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            val entries = context.contentResolver.query(
                children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null,
            )?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getString(1) else null }.toList() }
                ?: throw IOException("Interrupted publication could not be found")
            val uri = entries.asSequence()
                .filter { (id, name) -> id != null && !name.orEmpty().startsWith(".") }
                .map { (id, _) -> DocumentsContract.buildDocumentUriUsingTree(tree, id) }
                .firstOrNull { candidate ->
                    readStableOutputFingerprint(context, target.storageType, candidate.toString(), target.stagingIdentity)
                        ?.let { verifiedSaveOutputFingerprintMatches(target.storageType, proof, it) } == true
                } ?: throw IOException("Interrupted publication could not be found")
            return target.copy(
                id = uri.toString(),
                uri = uri,
                providerIdentity = resolveProviderRecordingIdentity(context, target.storageType, uri, target.stagingIdentity),
                staging = false,
            )
        }
    }
}

private fun verifiedStaging(context: Context) = context.getSharedPreferences("verified-export-staging", Context.MODE_PRIVATE)

/** Marks a verified output, keyed by its id, with its proof and the job that owns it. */
fun putVerifiedExportStaging(context: Context, target: RecordingOutputTarget, proof: StableOutputFingerprint, jobId: String? = null): Boolean {
    val record = JSONObject()
        .put("storageType", target.storageType.name).put("id", target.id).put("byteCount", proof.digest.byteCount)
        .put("sha256Hex", proof.digest.sha256.toHexString()).put("fileKey", proof.fileKey)
        .put("providerIdentity", proof.providerIdentity).put("finalDisplayName", target.displayName).put("jobId", jobId)
    return verifiedStaging(context).edit().putString(target.id, record.toString()).commit()
}

/** Drops the mark put for the output uri while it had this content; true once it is gone. */
fun removeVerifiedExportStaging(context: Context, storageType: RecordingStorageType, uri: String, fingerprint: StableOutputFingerprint): Boolean {
    val preferences = verifiedStaging(context)
    val record = preferences.getString(uri, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return true
    if (record.getString("storageType") != storageType.name || record.getString("sha256Hex") != fingerprint.digest.sha256.toHexString()) return false
    return preferences.edit().remove(uri).commit()
}

/** Drops the marks job jobId left for outputs of this content; true once none is left. */
fun removeVerifiedExportStagingForJob(context: Context, storageType: RecordingStorageType, proof: StableOutputFingerprint, jobId: String): Boolean {
    val preferences = verifiedStaging(context)
    val owned = preferences.all.filter { (_, value) ->
        runCatching { JSONObject(value as String) }.getOrNull()?.let {
            it.optString("jobId") == jobId && it.getString("storageType") == storageType.name &&
                it.getLong("byteCount") == proof.digest.byteCount && it.getString("sha256Hex") == proof.digest.sha256.toHexString()
        } == true
    }.keys
    if (owned.isEmpty()) return true
    return preferences.edit().apply { owned.forEach(::remove) }.commit()
}

/**
 * Drops the marks no save owns any more at startup: one whose job has left the journal, or a
 * copy's mark (it has no job) that process death left between its put and its removal.
 */
fun sweepVerifiedExportStaging(context: Context, jobInJournal: (String) -> Boolean): Boolean {
    val preferences = verifiedStaging(context)
    val stale = preferences.all.filter { (_, value) ->
        val jobId = runCatching { JSONObject(value as String).optString("jobId") }.getOrDefault("")
        jobId.isEmpty() || !jobInJournal(jobId)
    }.keys
    if (stale.isEmpty()) return true
    return preferences.edit().apply { stale.forEach(::remove) }.commit()
}

/**
 * The fingerprint of a MediaStore row an interrupted creation left empty, whose file may not open:
 * zero bytes under the row's created identity. Null for any other output, or a row that holds data.
 */
fun recoverEmptyMediaStoreOutputFingerprint(context: Context, staged: RecordingOutputTarget): StableOutputFingerprint? {
    if (staged.storageType != RecordingStorageType.MEDIA_STORE || staged.stagingIdentity.isBlank()) return null
    val size = context.contentResolver.query(Uri.parse(staged.id), arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
        ?.use { if (it.moveToFirst()) it.getLong(0) else null }
    if (size != 0L) return null
    return StableOutputFingerprint(CopyDigest(0L, java.security.MessageDigest.getInstance("SHA-256").digest()), null, staged.stagingIdentity)
}

/**
 * Deletes an interrupted output only while it is still the object observed, so nothing else that
 * took its place is touched; true once it is gone. A staging output is hidden from the Library by
 * its staging name or pending row, so nothing lists it meanwhile.
 */
fun suppressAndDeleteOutputTarget(context: Context, target: RecordingOutputTarget, observed: StableOutputFingerprint): Boolean {
    if (outputCleanupAssetState(context, target.storageType, target.id) == OutputCleanupAssetState.MISSING) {
        return target.storageType != RecordingStorageType.FILE || confirmMissingFileRecordingDurable(File(target.id))
    }
    val current = readStableOutputFingerprint(context, target.storageType, target.id, target.stagingIdentity)
        ?: recoverEmptyMediaStoreOutputFingerprint(context, target)
        ?: return false
    if (!copyDigestMatches(observed.digest, current.digest) || !stagingFingerprintMatchesCreatedObject(target, current)) return false
    return when (target.storageType) {
        RecordingStorageType.FILE -> File(target.id).delete() && confirmMissingFileRecordingDurable(File(target.id))
        RecordingStorageType.MEDIA_STORE -> context.contentResolver.delete(Uri.parse(target.id), null, null) == 1
        RecordingStorageType.SAF_TREE -> DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(target.id))
    }
}

/** A published save read back as its verified output; impl is the fingerprint it has now. */
class PublishedSaveCompletionProof(@JvmField val impl: StableOutputFingerprint) {
    /**
     * Ends what still hides the published target: a MediaStore row left pending is released. True
     * once the target is visible; a FILE or document that carries its display name already is.
     */
    fun retireSuppression(context: Context, target: RecordingOutputTarget): Boolean {
        if (target.storageType == RecordingStorageType.FILE) return !File(target.id).name.startsWith(".")
        if (target.storageType != RecordingStorageType.MEDIA_STORE) return true
        val uri = Uri.parse(target.id)
        val pending = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)
            ?.use { if (it.moveToFirst()) it.getInt(0) else null } ?: return false
        return pending == 0 ||
            context.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null) == 1
    }
}

/** The published output read back, or null when it is gone or no longer the verified output. */
fun readPublishedSaveCompletionProof(context: Context, target: RecordingOutputTarget, proof: StableOutputFingerprint): PublishedSaveCompletionProof? =
    readStableOutputFingerprint(context, target.storageType, target.id, target.publishedIdentity)
        ?.takeIf { verifiedSaveOutputFingerprintMatches(target.storageType, proof, it) }
        ?.let(::PublishedSaveCompletionProof)
