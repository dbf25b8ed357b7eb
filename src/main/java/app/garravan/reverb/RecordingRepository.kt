/*
 * The Library's access to saved recordings: the catalog (RecordingDatabase) together with the
 * stored objects it describes, which are plain files (FILE), MediaStore rows (MEDIA_STORE) or
 * documents in a chosen tree (SAF_TREE). listKnown reads the catalog; refresh first checks every
 * row against its object, marking vanished ones missing and bringing back ones that reappeared.
 * Rename, delete, move and the waveform cache change the object and the catalog together under
 * one mutex, and only when the object still has the identity the row recorded. Background
 * deletes run one after another, each waiting for the one before it.
 */
package app.garravan.reverb

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object RecordingRepository {
    @JvmField
    val mutex = Mutex()

    /** The scope background deletes run in (impl) and the latest one queued (recreatorProvider). */
    class BackgroundDeletes {
        @JvmField
        var impl: Any? = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @JvmField
        var recreatorProvider: Any? = null
    }

    @JvmField
    val backgroundDeletes = BackgroundDeletes()

    data class MoveResult(val moved: Int, val failed: Int, val cleanupFailed: Int)

    /** How far a move is: doneFiles of totalFiles recordings tried so far. */
    data class MoveProgress(val doneFiles: Int, val totalFiles: Int)

    fun dao(context: Context): RecordingDatabase.DaoImpl = RecordingDatabase.getInstance(context.applicationContext).dao

    /** The catalogued recordings whose objects were present at the last refresh, newest first. */
    suspend fun listKnown(context: Context): List<RecordingEntity> = withContext(Dispatchers.IO) {
        filterFileCopyCatalogRows(context, ArrayList(dao(context).all().filter { it.missingSinceMillis == null }))
    }

    suspend fun refresh(context: Context): List<RecordingEntity> {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val dao = dao(context)
                val now = System.currentTimeMillis()
                val changed = dao.all().mapNotNull { row ->
                    val observed = runCatching { currentIdentity(context, row) }.getOrElse { return@mapNotNull null }
                    when {
                        observed == null -> if (row.missingSinceMillis == null) row.copy(missingSinceMillis = now) else null
                        // Rewritten in place: the cached waveform no longer describes it.
                        observed != row.fileIdentity -> row.copy(
                            fileIdentity = observed,
                            sizeBytes = currentSize(context, row) ?: row.sizeBytes,
                            waveformData = "",
                            waveformRevision = "",
                            lastSeenAtMillis = now,
                            missingSinceMillis = null,
                        )
                        else -> row.copy(lastSeenAtMillis = now, missingSinceMillis = null)
                    }
                }
                dao.applyChanges(changed, emptyList())
            }
        }
        return listKnown(context)
    }

    /** Adds a newly written copy to the catalog and returns it. */
    suspend fun registerWithCopyOwner(conversion: RecordingEntity, context: Context): RecordingEntity =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (currentIdentity(context, conversion) != conversion.fileIdentity) {
                    throw RecordingCatalogIdentityChangedException(0)
                }
                dao(context).applyChanges(listOf(conversion), emptyList())
                conversion
            }
        }

    /** Stores a waveform for entity when its object is unchanged; true when it was stored. */
    suspend fun cacheWaveform(context: Context, entity: RecordingEntity, encoded: String, revision: String): Boolean =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                fileIdentityMatches(entity.fileIdentity, currentIdentity(context, entity)) &&
                    dao(context).updateWaveformCache(entity, encoded, revision)
            }
        }

    /**
     * Gives recording the display name name, keeping its extension. A MediaStore row the app may
     * not write raises RecordingRenameConsentRequired, carrying what is needed to ask the user.
     */
    suspend fun rename(context: Context, recording: RecordingEntity, name: String, revision: Long): RecordingEntity =
        withContext(Dispatchers.IO) {
            val trimmed = name.trim()
            require(trimmed.isNotEmpty() && trimmed != "." && trimmed != ".." &&
                trimmed.none { it == '/' || it == '\u0000' }) { "Invalid recording name" }
            val extension = recording.displayName.substringAfterLast('.', "")
            val displayName = if (extension.isEmpty() || trimmed.endsWith(".$extension", ignoreCase = true)) {
                trimmed
            } else {
                "$trimmed.$extension"
            }
            if (displayName == recording.displayName) return@withContext recording
            mutex.withLock {
                val dao = dao(context)
                val stored = dao.find(recording.id) ?: throw IOException("Recording is no longer in the catalog")
                if (stored.fileIdentity != recording.fileIdentity ||
                    !fileIdentityMatches(recording.fileIdentity, currentIdentity(context, recording))
                ) {
                    throw RecordingCatalogIdentityChangedException(0)
                }
                val renamed = when (recording.storageType) {
                    RecordingStorageType.FILE -> {
                        val source = File(recording.id)
                        val target = File(source.parentFile, displayName)
                        try {
                            moveFileWithoutOverwrite(source, target)
                        } catch (unsupported: NoReplaceMoveUnsupported) {
                            // Without the no-replace primitive the move refuses an existing target
                            // itself.
                            Files.move(source.toPath(), target.toPath())
                        }
                        stored.copy(
                            id = target.absolutePath,
                            displayName = displayName,
                            fileIdentity = resolvePathIdentity(target, PathIdentityKind.FILE).orEmpty(),
                        )
                    }
                    RecordingStorageType.MEDIA_STORE -> {
                        val uri = Uri.parse(recording.id)
                        try {
                            context.contentResolver.update(
                                uri,
                                ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, displayName) },
                                null,
                                null,
                            )
                        } catch (denied: SecurityException) {
                            val sender = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && denied is RecoverableSecurityException) {
                                denied.userAction.actionIntent.intentSender
                            } else {
                                null
                            }
                            throw RecordingRenameConsentRequired(
                                recording,
                                displayName,
                                MediaStoreRenameObservation(contentFingerprint(context, recording), recording.displayName),
                                denied,
                                sender,
                            )
                        }
                        // The provider may adjust the name, so the stored one is read back.
                        stored.copy(
                            displayName = queryString(context, uri, MediaStore.MediaColumns.DISPLAY_NAME) ?: displayName,
                            fileIdentity = currentIdentity(context, stored).orEmpty(),
                        )
                    }
                    RecordingStorageType.SAF_TREE -> {
                        val target = DocumentsContract.renameDocument(context.contentResolver, Uri.parse(recording.id), displayName)
                            ?: Uri.parse(recording.id)
                        val moved = stored.copy(id = target.toString())
                        moved.copy(
                            displayName = queryString(context, target, DocumentsContract.Document.COLUMN_DISPLAY_NAME) ?: displayName,
                            fileIdentity = currentIdentity(context, moved).orEmpty(),
                        )
                    }
                }
                dao.applyChanges(listOf(renamed), if (renamed.id == recording.id) emptyList() else listOf(recording.id))
                renamed
            }
        }

    /**
     * Deletes each recording whose object still has its catalogued identity, then drops their rows.
     * outcomes pairs with pending by position; a kept recording's index is in consentIndices when
     * another app's MediaStore row needs the user's consent, else in failures with its reason and
     * cause. cleanupFailed (with cleanupFailure) means objects went but rows stayed.
     */
    suspend fun deleteBatch(pending: List<RecordingEntity>, context: Context): RecordingDeletionBatchResult =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val consentIndices = LinkedHashSet<Int>()
                val failures = LinkedHashMap<Int, RecordingDeletionFailure>()
                val outcomes = pending.mapIndexed { index, recording ->
                    val deleted = try {
                        // Kept without an error: its object changed, or the provider deleted nothing.
                        val kept = deleteObject(context, recording)
                        if (kept != null) failures[index] = RecordingDeletionFailure(kept)
                        kept == null
                    } catch (denied: SecurityException) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && denied is RecoverableSecurityException) {
                            consentIndices += index
                        } else {
                            failures[index] = RecordingDeletionFailure(RecordingDeletionFailureReason.PERMISSION_REQUIRED, denied)
                        }
                        false
                    } catch (failure: Exception) {
                        failures[index] = RecordingDeletionFailure(RecordingDeletionFailureReason.STORAGE_UNAVAILABLE, failure)
                        false
                    }
                    RecordingDeletionOutcome(recording.id, if (deleted) DeletionDispositionKind.REMOVED_COMPLETELY else DeletionDispositionKind.RETAINED)
                }
                val deletedIds = outcomes.filter { it.kind != DeletionDispositionKind.RETAINED }.map { it.id }
                val cleanupFailure = runCatching { dao(context).applyChanges(emptyList(), deletedIds) }.exceptionOrNull()
                RecordingDeletionBatchResult(outcomes, cleanupFailure != null, consentIndices, failures, cleanupFailure)
            }
        }

    /**
     * Completes the deletions of files that process death cut short: a claim ".claim-TOKEN.NAME"
     * beside a catalogued file NAME that still holds that file is deleted and the row dropped; a
     * claim holding another file gets its name back; one that can't be read waits for a later pass.
     */
    suspend fun replayInterruptedDeletions(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val dao = dao(context)
            val deleted = ArrayList<String>()
            for (row in dao.all().filter { it.storageType == RecordingStorageType.FILE }) {
                val file = File(row.id)
                val claims = file.parentFile?.listFiles { claim ->
                    claim.name.deletionClaimTokenFromFileName()?.let { claim.name == ".claim-$it.${file.name}" } == true
                }.orEmpty()
                for (claim in claims) {
                    val identity = resolvePathIdentity(claim, PathIdentityKind.FILE)
                    val action = when {
                        identity == null -> PendingDeletionReplayAction.WAIT
                        sameFileObjectAcrossRename(row.fileIdentity, identity) -> PendingDeletionReplayAction.CLEAN_CATALOG
                        else -> PendingDeletionReplayAction.ABANDON_INTENT
                    }
                    when (action) {
                        PendingDeletionReplayAction.CLEAN_CATALOG -> if (claim.delete()) {
                            claim.confirmFileDirectoryStateDurable()
                            deleted += row.id
                        }
                        PendingDeletionReplayAction.ABANDON_INTENT -> if (!file.exists()) claim.renameTo(file)
                        PendingDeletionReplayAction.WAIT -> Unit
                    }
                }
            }
            if (deleted.isNotEmpty()) dao.applyChanges(emptyList(), deleted)
        }
    }

    /** Queues deleteBatch behind any earlier background delete. */
    fun deleteInBackground(context: Context, recordings: List<RecordingEntity>): Deferred<RecordingDeletionBatchResult> {
        val applicationContext = context.applicationContext
        val targets = recordings.toList()
        synchronized(backgroundDeletes) {
            val previous = backgroundDeletes.recreatorProvider as Deferred<*>?
            val deferred = (backgroundDeletes.impl as CoroutineScope).async {
                previous?.join()
                deleteBatch(targets, applicationContext)
            }
            backgroundDeletes.recreatorProvider = deferred
            deferred.invokeOnCompletion {
                synchronized(backgroundDeletes) {
                    if (backgroundDeletes.recreatorProvider === deferred) backgroundDeletes.recreatorProvider = null
                }
            }
            return deferred
        }
    }

    suspend fun awaitBackgroundDeletes() {
        val pending = synchronized(backgroundDeletes) { backgroundDeletes.recreatorProvider as Deferred<*>? }
        pending?.join()
    }

    /** Whether any known recording lies outside treeUri; fallback answers when none are known. */
    suspend fun hasMovableKnownRecordings(context: Context, treeUri: String, fallback: () -> Boolean = { false }): Boolean {
        val known = listKnown(context)
        if (known.isEmpty()) return fallback()
        return known.any { it.directoryId != treeUri }
    }

    /** True when key names a present, catalogued recording; otherwise callback decides. */
    suspend fun exists(context: Context, key: String, callback: () -> Any?): Any? {
        val row = withContext(Dispatchers.IO) { dao(context).find(key) }
        return if (row != null && row.missingSinceMillis == null) true else callback()
    }

    /**
     * Copies every known recording outside treeUri into that tree, checks the copy's size, deletes
     * the original and points the row at the copy. onProgress hears how many are done before
     * each recording and once all are.
     */
    suspend fun moveAllToDirectory(
        context: Context,
        treeUri: Uri,
        onProgress: (MoveProgress) -> Unit = {},
    ): MoveResult = withContext(Dispatchers.IO) {
        val directoryId = treeUri.toString()
        val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        var moved = 0
        var failed = 0
        var cleanupFailed = 0
        mutex.withLock {
            val dao = dao(context)
            val pending = dao.all().filter { it.missingSinceMillis == null && it.directoryId != directoryId }
            for ((index, recording) in pending.withIndex()) {
                onProgress(MoveProgress(index, pending.size))
                var created: Uri? = null
                val copy = try {
                    val target = DocumentsContract.createDocument(context.contentResolver, parent, recording.mimeType, recording.displayName)
                        ?: throw IOException("Unable to create ${recording.displayName}")
                    created = target
                    val written = openInput(context, recording).use { input ->
                        checkNotNull(context.contentResolver.openOutputStream(target, "w")).use { input.copyTo(it) }
                    }
                    if (written != recording.sizeBytes && recording.sizeBytes >= 0L) {
                        DocumentsContract.deleteDocument(context.contentResolver, target)
                        throw IOException("Copy of ${recording.displayName} is incomplete")
                    }
                    val entity = recording.copy(
                        id = target.toString(),
                        displayName = queryString(context, target, DocumentsContract.Document.COLUMN_DISPLAY_NAME) ?: recording.displayName,
                        storageType = RecordingStorageType.SAF_TREE,
                        directoryId = directoryId,
                    )
                    entity.copy(fileIdentity = currentIdentity(context, entity).orEmpty())
                } catch (error: Exception) {
                    created?.let { runCatching { DocumentsContract.deleteDocument(context.contentResolver, it) } }
                    failed++
                    continue
                }
                dao.applyChanges(listOf(copy), listOf(recording.id))
                moved++
                if (!runCatching { deleteObject(context, recording) == null }.getOrDefault(false)) cleanupFailed++
            }
            if (pending.isNotEmpty()) onProgress(MoveProgress(pending.size, pending.size))
        }
        MoveResult(moved, failed, cleanupFailed)
    }

    /** Where a recording is, as the info sheet shows it. */
    suspend fun describeLocation(context: Context, recording: RecordingEntity): String = withContext(Dispatchers.IO) {
        when (recording.storageType) {
            RecordingStorageType.FILE -> File(recording.id).parent.orEmpty()
            RecordingStorageType.MEDIA_STORE ->
                queryString(context, Uri.parse(recording.id), MediaStore.MediaColumns.RELATIVE_PATH) ?: "Music/Reverb/"
            RecordingStorageType.SAF_TREE ->
                Uri.decode(runCatching { DocumentsContract.getTreeDocumentId(Uri.parse(recording.directoryId)) }
                    .getOrDefault(recording.directoryId))
        }
    }

    /**
     * The identity the object of recording has now, or null when it is gone: the path identity for
     * files, and for provider rows the document identity of their open descriptor.
     */
    internal fun currentIdentity(context: Context, recording: RecordingEntity): String? =
        if (recording.storageType == RecordingStorageType.FILE) {
            resolvePathIdentity(File(recording.id), PathIdentityKind.FILE)
        } else {
            resolveProviderRecordingIdentity(context, recording.storageType, Uri.parse(recording.id), recording.fileIdentity)
        }

    private fun currentSize(context: Context, recording: RecordingEntity): Long? = when (recording.storageType) {
        RecordingStorageType.FILE -> File(recording.id).length()
        else -> context.contentResolver.query(Uri.parse(recording.id), arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    private fun queryString(context: Context, uri: Uri, column: String): String? =
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    private fun openInput(context: Context, recording: RecordingEntity) = when (recording.storageType) {
        RecordingStorageType.FILE -> File(recording.id).inputStream()
        else -> checkNotNull(context.contentResolver.openInputStream(Uri.parse(recording.id))) { "Recording is unavailable" }
    }

    private fun contentFingerprint(context: Context, recording: RecordingEntity): StableOutputFingerprint {
        val digest = MessageDigest.getInstance("SHA-256")
        var count = 0L
        openInput(context, recording).use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                count += read
            }
        }
        return StableOutputFingerprint(CopyDigest(count, digest.digest()), null, recording.fileIdentity)
    }

    /** Deletes the object of recording when it still has its identity; null when it is gone, else why it stays. */
    private fun deleteObject(context: Context, recording: RecordingEntity): RecordingDeletionFailureReason? {
        val identity = currentIdentity(context, recording) ?: return null
        if (!fileIdentityMatches(recording.fileIdentity, identity)) return RecordingDeletionFailureReason.IDENTITY_CHANGED
        val deleted = when (recording.storageType) {
            RecordingStorageType.FILE -> {
                // The file is first renamed to a deletion claim, so a deletion that process death
                // cuts short is found and completed at the next start (replayInterruptedDeletions).
                // Files.move and Files.delete say why a file stays (no permission, a read-only folder).
                val file = File(recording.id)
                val claim = File(file.parentFile, ".claim-${java.util.UUID.randomUUID()}.${file.name}")
                Files.deleteIfExists(Files.move(file.toPath(), claim.toPath())).let { true }
            }
            RecordingStorageType.MEDIA_STORE -> context.contentResolver.delete(Uri.parse(recording.id), null, null) > 0
            RecordingStorageType.SAF_TREE -> DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(recording.id))
        }
        return if (deleted) null else RecordingDeletionFailureReason.PROVIDER_REJECTED
    }
}
