/*
 * Saves recorded PCM ranges to output files so that a save survives process death. Admission pins
 * a sealed range into a per-save journal directory and persists a QUEUED record. Materialization
 * then moves that record through WRITING, VERIFIED, PUBLISHING, PUBLISHED and COMPLETE, committing
 * each stage before its side effects, so a later run resumes from the last committed stage.
 * Recovery rebuilds the pending list from the journal after a restart. journalLock guards journal
 * writes and pendingIds, materializerLock serializes materialization, and get hands out one
 * instance per process.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DurableSaveCoordinator(
    private val context: Context,
) {
    /**
     * Kept under noBackupFilesDir in "durable-saves". All record writes go through persist, which
     * holds journalLock.
     */
    private val journal = DurableSaveJournal(context)
    internal val journalLock = Any()
    internal val admissionRecoveryLock = Any()
    private val materializerLock = Any()
    /**
     * Maps the ids of finished saves to their registered entity, in insertion order. materialize
     * returns early for any id found here. The map is capped at 128 entries by evicting the
     * oldest.
     */
    private val completed = LinkedHashMap<String, RecordingEntity>()
    /**
     * Holds the ids that were admitted or recovered but not yet retired. The notification observer
     * reads it through isPending.
     */
    private val pendingIds = mutableSetOf<String>()

    init {
        // Captures this instance's lock and set. The single observer therefore answers pending
        // queries from whichever coordinator started it.
        val isPending = { id: String -> synchronized(journalLock) { id in pendingIds } }
        // Notifications are started once per process.
        synchronized(DurableSaveNotifications) {
            // The flag is read and set while holding the DurableSaveNotifications monitor. Two
            // coordinators built at once still launch only one observer.
            if (!DurableSaveNotifications.started) {
                DurableSaveNotifications.started = true
                val applicationContext = context.applicationContext
                DurableSaveNotifications.scope.launch {
                    DurableSaveNotifications.observe(applicationContext, isPending)
                }
            }
        }
    }

    /**
     * Validates the request and reserves a journal directory for a new id. It then pins the sealed
     * range and persists the record twice: first as admitted, then as QUEUED with the pinned
     * snapshot. Finally it marks the id pending and publishes a QUEUED presentation whose receipt
     * goes into the handle.
     */
    fun admitLocked(
        lease: PersistentAudioChunkStore.RangeLease,
        request: DurableSaveRequest,
    ): DurableSaveHandle {
        // Sample rates 1 through 384000 and mono or stereo are accepted. A rejected request throws
        // before any directory is reserved.
        require(request.sampleRate in 1..384_000)
        require(request.channelCount in 1..2)
        require(validFlacCompression(request.flacCompression))
        // FLAC accepts only 16-bit PCM, in both the request and every source segment. For example,
        // a 48000 Hz stereo request over a 44100 Hz segment throws the format-mismatch message.
        if (request.format == ExportFormat.FLAC) {
            if (request.sampleFormat != PcmSampleFormat.PCM_16) {
                throw IOException(context.getString(R.string.flac_history_format_mismatch))
            }
            // The lease monitor is held so that the closed flag and the segments are read
            // together. A closed lease throws IllegalStateException.
            val compatibleSource = synchronized(lease) {
                check(!lease.closedLease) { "RangeLease is closed" }
                lease.segments.all { segment ->
                    segment.record.sampleRate == request.sampleRate &&
                        segment.record.channelCount == request.channelCount &&
                        segment.record.sampleFormat == PcmSampleFormat.PCM_16
                }
            }
            if (!compatibleSource) {
                throw IOException(context.getString(R.string.flac_history_format_mismatch))
            }
        }
        // The same random id names both the journal directory and the record.
        val id = UUID.randomUUID().toString()
        // Stays null until the first record is persisted inside the pin callback. In the catch
        // block, null means the reservation can be abandoned; non-null means the failure must be
        // written onto the record.
        var initial: DurableSaveRecord? = null
        // Filled by the createDirectory callback, so a reservation made before a later throw can
        // still be abandoned.
        var orphanReservation: DurableSaveJournal.DirectoryReservation? = null
        try {
            lease.withSealedRange { range: FrozenPcmRange ->
                val trimmedName = request.name.trim()
                val displayName = normalizeFileRecordingDisplayName(
                    (if (trimmedName.isBlank()) range.endedAtMillis.toString() else trimmedName) +
                        "." + request.format.extension,
                )
                // Only the name differs from the incoming request; every other field is copied.
                val normalizedRequest = DurableSaveRequest(
                    displayName,
                    request.directoryId,
                    request.format,
                    request.codec,
                    request.sampleRate,
                    request.channelCount,
                    request.sampleFormat,
                    request.flacCompression,
                )
                val directory = synchronized(journalLock) {
                    journal.createDirectory(id) { reservation -> orphanReservation = reservation }
                }
                // The callback persists a record naming the pinned objects before link returns.
                // The directory is therefore owned by a record before the QUEUED record is
                // written.
                val snapshot = DurablePcmPins.link(directory, range) { pinned ->
                    val admitted = DurableSaveRecord(id, normalizedRequest, pinned)
                    persist(admitted)
                    initial = admitted
                }
                // The QUEUED stage plus the linked snapshot is what materialize needs to start
                // writing.
                val record = requireNotNull(initial).copy(
                    stage = DurableSaveStage.QUEUED,
                    source = snapshot,
                )
                persist(record)
                initial = record
            }
            val durable = initial ?: requireNotNull(initial)
            synchronized(journalLock) {
                // The id is added only after the QUEUED record is durable, so notifications never
                // see an id without a journal entry.
                pendingIds += id
            }
            val receipt = DurableSaveJobs.presentation.publish(durable.pending(SavePhase.QUEUED, null), false)
            return DurableSaveHandle(id, receipt)
        } catch (admission: Exception) {
            // A reserved directory is only abandoned while no record refers to it.
            if (initial == null) {
                orphanReservation?.let { reservation ->
                    try {
                        synchronized(journalLock) {
                            journal.abandonEmptyReservation(reservation)
                        }
                    } catch (cleanup: Exception) {
                        // Keeps the admission error primary and attaches the cleanup error to it.
                        if (cleanup !== admission) admission.addSuppressed(cleanup)
                    }
                }
            }
            // Once a record exists, its directory is kept and the error is written onto it,
            // leaving it visible to recovery as a failed save.
            initial?.let { reportFailure(it, admission) }
            throw admission
        }
    }

    /**
     * Runs under materializerLock, so only one save materializes at a time. Ids already in
     * completed return without calling retainSource. retainSource receives the entity after the
     * lock is released. guard runs between steps, publication once where publication starts.
     */
    fun materialize(
        id: String,
        onFailure: (DurableSavePublicationReceipt) -> Unit,
        retainSource: (RecordingEntity) -> Unit,
        guard: () -> Unit,
        publication: () -> Unit = guard,
    ) {
        val entity = synchronized(materializerLock) {
            if (completed[id] != null) return
            materializeLocked(id, onFailure, guard, publication)
        }
        retainSource(entity)
    }

    /**
     * Resumes from the persisted stage, with each block running when the stage left by earlier
     * blocks matches. A WRITING record is cleaned back to QUEUED; a QUEUED one is written and
     * verified, then published, registered and retired, all in one call. Each transition is
     * committed before its side effects.
     */
    fun materializeLocked(
        id: String,
        onFailure: (DurableSavePublicationReceipt) -> Unit,
        guard: () -> Unit,
        publication: () -> Unit = guard,
    ): RecordingEntity {
        var current = synchronized(journalLock) {
            journal.read(id)
        }
        var finalOperation: RecordingOperationToken? = null
        // Starts at zero, so the first unforced progress call publishes once elapsed realtime is
        // at least ProgressInterval.
        var lastProgressAt = 0L
        // These three are assigned only after the stage checks reach PUBLISHED or COMPLETE. The
        // nested helpers that read them must not run earlier.
        lateinit var outputTarget: RecordingOutputTarget
        lateinit var outputProof: StableOutputFingerprint
        lateinit var builtEntity: RecordingEntity
        // Set once the journal entry is retired; later failures no longer fail the save.
        var retired = false

        // Returns false when the revision matches the current proof. Otherwise it adopts the
        // revision's provider identity into the target, the proof and the entity, persists the
        // record, and returns true so the caller registers again. It throws if the revision has no
        // provider identity.
        fun adoptVerifiedRevision(revision: StableOutputFingerprint): Boolean {
            if (stableOutputFingerprintMatches(outputTarget.storageType, outputProof, revision)) {
                return false
            }
            val providerIdentity = requireNotNull(revision.providerIdentity)
            outputTarget = outputTarget.copy(providerIdentity = providerIdentity)
            outputProof = revision
            builtEntity = builtEntity.copy(fileIdentity = providerIdentity)
            val record = current.copy(output = outputTarget, fingerprint = outputProof)
            current = record
            persist(record)
            return true
        }

        // Keeps the local current and the journal in step.
        fun commit(record: DurableSaveRecord) {
            current = record
            persist(record)
        }

        // Publishes at most once per ProgressInterval milliseconds unless forced. The milestone
        // fractions below force a publish.
        fun publishProgress(
            fraction: Float,
            force: Boolean = false,
        ) {
            val time = SystemClock.elapsedRealtime()
            if (force || time - lastProgressAt >= ProgressInterval) {
                lastProgressAt = time
                DurableSaveJobs.presentation.publish(current.pending(SavePhase.SAVING, fraction), false)
            }
        }

        // Blocks the calling thread on registration. Failures that
        // catalogRegistrationFailureAllowsVerifiedSaveSuccess accepts are reported and the built
        // entity is returned anyway; all other failures are rethrown.
        fun registerPublishedOutput(): RecordingEntity =
            try {
                runBlocking {
                    PostSaveSideEffects.registerPublishedOutput(context, builtEntity)
                }
            } catch (failure: Exception) {
                if (!catalogRegistrationFailureAllowsVerifiedSaveSuccess(failure)) {
                    throw failure
                }
                reportUnexpectedRecordingOperationFailure(
                    context,
                    "Save recording catalog",
                    failure,
                )
                builtEntity
            }

        // Takes the mutation token for the output once. A repeat call for the same id does
        // nothing, and a different id after a token is held fails the check. A busy output throws,
        // leaving the committed stage in place for a retry. The token is released in the final
        // finally block.
        fun reservePublishedOutput(target: RecordingOutputTarget) {
            if (finalOperation?.recordingId == target.id) return
            check(finalOperation == null) { "Save publication changed its owned output" }
            val token = recordingMutations.tryBegin(target.id)
                ?: throw IOException("Published recording is busy; save completion remains pending")
            finalOperation = token
        }

        // Rereads the published output with the recorded provider identity. The read is accepted
        // only when verifiedSaveOutputFingerprintMatches holds; a null read or a mismatch throws.
        fun verifyPublishedOutput(): StableOutputFingerprint {
            val observed = readStableOutputFingerprint(
                context,
                outputTarget.storageType,
                outputTarget.id,
                outputProof.providerIdentity,
            )
            if (observed != null &&
                verifiedSaveOutputFingerprintMatches(outputTarget.storageType, outputProof, observed)
            ) {
                return observed
            }
            throw IOException("Published save changed before releasing source pins")
        }

        try {
            // guard runs between steps. Whatever it throws is handled like any other failure and
            // reported onto the record.
            guard()
            validateDestination(current)
            // A queued record with no prior error shows SAVING. A resumed or previously failed
            // record shows RECOVERING.
            val queuedPresentationStage =
                current.stage == DurableSaveStage.QUEUED &&
                    current.error.isEmpty()
            DurableSaveJobs.presentation.publish(
                current.pending(
                    if (queuedPresentationStage) {
                        SavePhase.SAVING
                    } else {
                        SavePhase.RECOVERING
                    },
                ),
                false,
            )
            // WRITING means an earlier attempt stopped between creating the output and verifying
            // it. This block removes the partial output and returns the record to QUEUED.
            if (current.stage == DurableSaveStage.WRITING) {
                val staged = current.output
                // A creation name without an output target means creation may have begun. The save
                // proceeds only if the attempt is confirmed absent.
                if (staged == null && current.creationName.isNotEmpty()) {
                    val intent = durableSaveCreationAttemptIsAbsent(
                        context,
                        current.request.directoryId,
                        current.creationName,
                    )
                    if (!intent) {
                        throw IOException("Output creation was interrupted; its staging attempt remains tracked")
                    }
                }
                if (staged != null) {
                    val cleanupState = outputCleanupAssetState(
                        context,
                        staged.storageType,
                        staged.id,
                    )
                    // An existing output is deleted only when its fingerprint matches the recorded
                    // staging identity. A blank identity or a mismatch throws and leaves the
                    // output untouched.
                    if (cleanupState != OutputCleanupAssetState.MISSING) {
                        // An empty MediaStore object left by an interrupted creation
                        // may have no readable fingerprint.
                        val observed = readStableOutputFingerprint(
                            context,
                            staged.storageType,
                            staged.id,
                            staged.stagingIdentity.takeIf(String::isNotBlank),
                        ) ?: recoverEmptyMediaStoreOutputFingerprint(context, staged)
                            ?: throw IOException(
                                "Interrupted output is unavailable; staging is preserved",
                            )
                        if (staged.stagingIdentity.isBlank() ||
                            !stagingFingerprintMatchesCreatedObject(staged, observed)
                        ) {
                            throw IOException("Interrupted output ownership is uncertain")
                        }
                        // The fingerprint is committed before deletion. If deletion is interrupted
                        // and the object is gone on the next run, the missing branch still cleans
                        // up with this proof.
                        current = current.copy(fingerprint = observed)
                        commit(current)
                        if (!suppressAndDeleteOutputTarget(context, staged, observed)) {
                            throw IOException("Interrupted output cleanup is pending")
                        }
                    } else {
                        // A missing file counts as gone only once
                        // confirmMissingFileRecordingDurable confirms its absence.
                        if (staged.storageType == RecordingStorageType.FILE) {
                            if (!confirmMissingFileRecordingDurable(requireNotNull(staged.file))) {
                                throw IOException("Interrupted output absence is not durable")
                            }
                        }
                        current.fingerprint?.let { observed ->
                            if (!suppressAndDeleteOutputTarget(context, staged, observed)) {
                                throw IOException("Interrupted output cleanup is pending")
                            }
                        }
                    }
                }
                // Clears the output, proof, creation name and error, so the QUEUED block starts
                // fresh.
                commit(
                    current.copy(
                        stage = DurableSaveStage.QUEUED,
                        error = "",
                        output = null,
                        fingerprint = null,
                        creationName = "",
                    ),
                )
            }
            if (current.stage == DurableSaveStage.QUEUED) {
                // One 64 KiB buffer is reused for every pin verification in this pass.
                val byteScratch = ByteArray(ChunkBytes)
                val directory = journal.directory(id)
                // Every pin is checked before writing, and progress spans 0 to 0.1. With four
                // objects, progress reads 0.025, 0.05, 0.075 and 0.1.
                current.source.objects.forEachIndexed { index, proof ->
                    guard()
                    DurablePcmPins.verify(directory, proof, byteScratch)
                    publishProgress((index + 1) * 0.1f / current.source.objects.size)
                }
                val request = current.request
                val treeUri = canonicalDocumentTreeId(request.directoryId)
                    ?.let(Uri::parse)
                // Without a document tree, the directory must equal the default output directory
                // id.
                if (treeUri == null) {
                    if (request.directoryId != getOutputDirectoryId(context, null)) {
                        throw IOException("Saved destination is no longer available")
                    }
                }
                guard()
                // The callback commits WRITING with the creation name before the object exists, so
                // an interrupted creation is caught by the WRITING branch. Once creation returns,
                // the target is recorded as well.
                val target = createOutputTargetInDirectory(
                    context,
                    treeUri,
                    request.name,
                    request.format.outputMimeType,
                    current.source.range.startedAtMillis,
                    StagingOutputKind.COPY,
                ) { creationName ->
                    commit(current.copy(stage = DurableSaveStage.WRITING, creationName = creationName))
                }
                commit(current.copy(stage = DurableSaveStage.WRITING, output = target))
                // Checked after the target is committed, so an output without an identity is still
                // recorded for cleanup.
                if (target.stagingIdentity.isBlank()) {
                    throw IOException("Output creation has no stable object identity")
                }
                val writer = createRecordingAudioWriter(
                    context,
                    target,
                    request.format,
                    request.sampleRate,
                    request.channelCount,
                    request.sampleFormat,
                    request.flacCompression,
                )
                try {
                    val range = current.source.range
                    val frameLimit = RecorderPreferences.exportFrameLimit(
                        request.sampleRate,
                        request.channelCount,
                        request.codec,
                        request.format,
                        request.sampleFormat,
                    )
                    range.readNormalized(
                        request.sampleRate,
                        request.channelCount,
                        request.sampleFormat,
                        frameLimit,
                    ) { data, offset, count ->
                        guard()
                        writer.write(data, offset, count)
                        // Estimates bytes as milliseconds × rate × channels × bytesPerSample /
                        // 1000. For 2000 ms at 48000 Hz stereo with bytesPerSample 2, that is
                        // 384000 bytes, so 192000 bytes written shows 0.35. The duration is at
                        // least 1 ms, so the estimate is never zero.
                        val expectedBytes =
                            (range.endedAtMillis - range.startedAtMillis).coerceAtLeast(1L) *
                                request.sampleRate.toLong() *
                                request.channelCount *
                                request.sampleFormat.bytesPerSample / 1_000f
                        publishProgress((writer.totalSampleBytesWritten * 0.7f / expectedBytes).coerceIn(0f, 0.7f))
                        count
                    }
                    guard()
                    // An empty output counts as a failure, so the writer is aborted.
                    if (writer.totalSampleBytesWritten <= 0L) {
                        throw IOException("Save produced no PCM")
                    }
                } catch (failure: Throwable) {
                    try {
                        writer.abort(failure)
                    } catch (abort: Throwable) {
                        if (abort !== failure) failure.addSuppressed(abort)
                    }
                    throw failure
                }
                // The writer is closed only on success, before verify produces the output
                // fingerprint.
                writer.close()
                guard()
                publishProgress(0.7f, true)
                val fingerprint: StableOutputFingerprint? =
                    writer.verify(context, guard)
                publishProgress(0.8f, true)
                // The pins are rechecked after writing, with progress running from 0.8 to 0.9.
                current.source.objects.forEachIndexed { index, proof ->
                    guard()
                    DurablePcmPins.verify(directory, proof, byteScratch)
                    publishProgress((index + 1) * 0.1f / current.source.objects.size + 0.8f)
                }
                commit(
                    current.copy(
                        stage = DurableSaveStage.VERIFIED,
                        fingerprint = fingerprint,
                        materializedDurationMillis = (
                            writer.totalSampleBytesWritten * 1_000.0 /
                                (
                                request.sampleRate.toLong() *
                                    request.channelCount *
                                    request.sampleFormat.bytesPerSample
                            )
                            ).toLong(),
                    ),
                )
            }
            // From VERIFIED, publication starts fresh. From PUBLISHING, an earlier finalize may
            // have run, so recovery is tried first and finalize is used only when it returns null.
            if (
                current.stage == DurableSaveStage.VERIFIED ||
                current.stage == DurableSaveStage.PUBLISHING
            ) {
                publishProgress(0.9f, true)
                val target = current.output
                    ?: throw IOException("Save output manifest is incomplete")
                val proof = current.fingerprint
                    ?: throw IOException("Save verification manifest is incomplete")
                // A recovery marker keyed by id is stored before finalizing. It is removed only
                // after completion is proven.
                if (!putVerifiedExportStaging(context, target, proof, id)) {
                    throw IOException("Unable to persist verified save recovery")
                }
                guard()
                val published = if (current.stage == DurableSaveStage.PUBLISHING) {
                    recoverDurableSavePublication(context, target, proof)
                } else {
                    null
                }
                val owner = published ?: finalizeOutputTarget(
                    context,
                    target,
                    proof,
                    { _, _ -> publishProgress(0.92f, true) },
                ) { _ ->
                    publication()
                    commit(current.copy(stage = DurableSaveStage.PUBLISHING))
                }
                // The owner returned may differ from the staged target, so the cleanup fingerprint
                // is recomputed for the owner.
                current = current.copy(
                    stage = DurableSaveStage.PUBLISHED,
                    output = owner,
                    fingerprint = outputCleanupFingerprintForTarget(owner, proof),
                )
                // The token is taken before PUBLISHED is committed. If the output is busy, the
                // record stays at its earlier stage and this path runs again.
                reservePublishedOutput(owner)
                commit(current)
                publishProgress(0.94f, true)
            }
            // Any other stage that reaches this point throws.
            if (current.stage != DurableSaveStage.PUBLISHED &&
                current.stage != DurableSaveStage.COMPLETE
            ) {
                throw IOException("Save cannot materialize from ${current.stage}")
            }
            outputTarget = current.output
                ?: throw IOException("Published save identity is missing")
            outputProof = current.fingerprint
                ?: throw IOException("Published save proof is missing")
            // A no-op when the token was already taken above; a save resumed at PUBLISHED or
            // COMPLETE takes it here.
            reservePublishedOutput(outputTarget)
            val request = current.request
            builtEntity = buildRecordingEntity(
                context,
                outputTarget,
                current.materializedDurationMillis,
                buildCodecSummary(
                    context,
                    request.format,
                    request.sampleRate,
                    request.channelCount,
                    request.sampleFormat,
                    request.flacCompression,
                ),
                outputProof.digest.byteCount,
                // A file's identity as verified (its size and time changed since it was created).
                outputProof.fileKey,
            )
            // If the catalog reports a changed identity and the proof's provider identity parses,
            // the output is reverified. When a new revision is adopted, registration runs again;
            // otherwise the original exception is rethrown.
            var registered = try {
                registerPublishedOutput()
            } catch (changed: RecordingCatalogIdentityChangedException) {
                val identity = outputProof.providerIdentity
                    ?.let { PcmNormalizer.parseDocumentNativeIdentity(it) }
                if (identity != null && adoptVerifiedRevision(verifyPublishedOutput())) {
                    registerPublishedOutput()
                } else {
                    throw changed
                }
            }
            publishProgress(0.96f, true)
            // COMPLETE is committed before the completion proof and cleanup, so a rerun goes
            // straight to registration.
            commit(current.copy(stage = DurableSaveStage.COMPLETE, error = ""))
            val completion = readPublishedSaveCompletionProof(
                context,
                outputTarget,
                outputProof,
            )
                ?: throw IOException("Published save proof or suppression cleanup is pending")
            // The completion proof may carry a newer revision. Adopting it re-registers so the
            // returned entity matches the output.
            if (adoptVerifiedRevision(completion.impl as StableOutputFingerprint)) {
                registered = registerPublishedOutput()
            }
            if (!completion.retireSuppression(context, outputTarget)) {
                throw IOException("Published save suppression cleanup is pending")
            }
            publishProgress(0.98f, true)
            if (!removeVerifiedExportStagingForJob(
                    context,
                    outputTarget.storageType,
                    outputProof,
                    id,
                )
            ) {
                throw IOException("Verified save recovery-marker cleanup is pending")
            }
            // Pins are released before the metadata is retired. Retiring and dropping the pending
            // id share journalLock.
            journal.releasePins(current)
            synchronized(journalLock) {
                journal.retireMetadata(current)
                pendingIds -= id
            }
            // After retirement there is no record left to hold an error, so later failures are not
            // reported onto it.
            retired = true
            completed[id] = registered
            // Insertion order makes keys.first() the oldest entry; adding a 129th entry evicts it.
            while (completed.size > 128) {
                completed.remove(completed.keys.first())
            }
            return registered
        } catch (failure: Exception) {
            // A save cancelled before publication is abandoned: its staging output is deleted and
            // its journal entry released and retired, so it leaves no file, record or failure.
            if (!retired && failure is InterruptedIOException && current.stage < DurableSaveStage.PUBLISHING) {
                retired = runCatching { abandonCancelled(current) }.onFailure { if (it !== failure) failure.addSuppressed(it) }.isSuccess
            }
            // For an unretired save, the error is persisted, FAILED is published, and the receipt
            // goes to onFailure. An exception from the callback is attached to the original
            // failure.
            if (!retired) {
                val receipt = reportFailure(current, failure)
                try {
                    onFailure(receipt)
                } catch (callback: Exception) {
                    if (callback !== failure) failure.addSuppressed(callback)
                }
            }
            throw failure
        } finally {
            // The presentation is removed only for retired saves. The nested finally releases any
            // held token even if removal throws.
            try {
                if (retired) DurableSaveJobs.presentation.remove(id)
            } finally {
                finalOperation?.let(recordingMutations::finish)
            }
        }
    }

    /** Deletes a cancelled save's staging output and retires its journal entry; throws while any of it remains. */
    private fun abandonCancelled(record: DurableSaveRecord) {
        if (record.output == null && record.creationName.isNotEmpty() &&
            !durableSaveCreationAttemptIsAbsent(context, record.request.directoryId, record.creationName)
        ) {
            throw IOException("Cancelled save output creation remains tracked")
        }
        record.output?.let { staged ->
            if (outputCleanupAssetState(context, staged.storageType, staged.id) != OutputCleanupAssetState.MISSING) {
                val observed = readStableOutputFingerprint(
                    context, staged.storageType, staged.id, staged.stagingIdentity.takeIf(String::isNotBlank),
                ) ?: recoverEmptyMediaStoreOutputFingerprint(context, staged)
                    ?: throw IOException("Cancelled save output is unavailable; staging is preserved")
                if (!suppressAndDeleteOutputTarget(context, staged, observed)) throw IOException("Cancelled save output cleanup is pending")
            }
            record.fingerprint?.let {
                if (!removeVerifiedExportStagingForJob(context, staged.storageType, it, record.id)) {
                    throw IOException("Cancelled save recovery-marker cleanup is pending")
                }
            }
        }
        journal.releasePins(record)
        synchronized(journalLock) {
            journal.retireMetadata(record)
            pendingIds -= record.id
        }
    }

    internal fun persist(record: DurableSaveRecord) {
        synchronized(journalLock) {
            journal.write(record)
        }
    }

    /**
     * Copies the presentation palette into a fresh inventory while holding the presentation's
     * monitor. Recovery then fills that inventory instead of hydrating the presentation. Locks are
     * taken in the order admissionRecoveryLock, journalLock, then presentation.
     */
    fun scanForRecovery(skippedIds: Set<String>): RecoveryHandoff =
        synchronized(admissionRecoveryLock) {
            synchronized(journalLock) {
                val presentation = DurableSaveJobs.presentation
                val inventory = synchronized(presentation) {
                    RecoveryHandoff((presentation.slot3 as HashMap<String, DurableSavePublicationReceipt>).toMap())
                }
                recoverLocked(inventory, skippedIds)
                inventory
            }
        }

    /**
     * Walks the journal. Each readable record not skipped becomes a pending RECOVERING entry, and
     * each unreadable one becomes a FAILED entry. Entries are either hydrated into the
     * presentation or added to the inventory list. pendingIds is then trimmed and readiness is
     * published.
     */
    fun recoverLocked(
        inventory: RecoveryHandoff?,
        skippedIds: Set<String>,
    ) {
        try {
            val details = LinkedHashMap<String, String>()
            val recovery = journal.recoverEach(
                { record ->
                    if (record.id !in skippedIds) {
                        pendingIds += record.id
                        val pending = record.pending(SavePhase.RECOVERING, null)
                        if (inventory == null) {
                            DurableSaveJobs.hydrateIfAbsent(pending)
                        } else {
                            inventory.saves.add(pending)
                        }
                    }
                },
                { failedId, throwable ->
                    details[failedId] = context.actionableErrorMessage(
                        context.getString(R.string.save_failed),
                        throwable,
                    )
                },
            )
            val failures = recovery.failures
            val presentIds = recovery.presentIds
            failures.forEach { (key, value) ->
                if (key !in skippedIds) {
                    // The message falls back in order: the captured detail, then the reported
                    // value sanitized to at most 512, then the generic unknown-reason string.
                    val message = details[key]
                        ?: safeReportedErrorDetail(512, value)
                        ?: context.getString(R.string.failure_reason_unknown)
                    val failure = PendingSave(
                        key,
                        "Save recovery",
                        0L,
                        0L,
                        SavePhase.FAILED,
                        null,
                        message,
                    )
                    if (inventory == null) {
                        DurableSaveJobs.hydrateIfAbsent(failure)
                    } else {
                        inventory.saves.add(failure)
                    }
                }
            }
            // Drops pending ids whose journal entries no longer exist.
            pendingIds.retainAll(presentIds)
            if (inventory == null) {
                DurableSaveJobs.presentation.reconcileAuthoritativeJobs(presentIds) { failedId ->
                    DurableSaveJobs.state.value.any { it.id == failedId && it.phase == SavePhase.FAILED }
                }
            } else {
                inventory.saves.removeAll {
                    it.id !in recovery.presentIds && it.id !in recovery.failures
                }
                inventory.authoritativeIds = presentIds + skippedIds
            }
            // Readiness carries the first failure's message, and its flag is true only when there
            // is no failure.
            val firstFailure = failures.entries.firstOrNull()
            val firstFailureDetail = firstFailure?.let { (key, value) ->
                details[key]
                    ?: safeReportedErrorDetail(512, value)
                    ?: context.getString(R.string.failure_reason_unknown)
            }
            DurableSaveJobs.mutableReadiness.value = DurableSaveJobs.Readiness(
                recoveryFailure = firstFailureDetail,
                loaded = firstFailureDetail == null,
            )
        } catch (failure: Exception) {
            // A failure of the whole scan is reported and readiness is set to not ready with the
            // message. The failure is then rethrown to the caller.
            reportUnexpectedRecordingOperationFailure(
                context,
                "Recover saved recordings",
                failure,
            )
            val message = context.getString(R.string.save_jobs_recovery_failed)
            val detail = context.actionableErrorMessage(message, failure)
            DurableSaveJobs.mutableReadiness.value = DurableSaveJobs.Readiness(
                recoveryFailure = detail,
                loaded = false,
            )
            throw failure
        }
    }

    /**
     * The error is persisted on a best-effort basis. A persistence error is attached to the
     * original, and FAILED is still published.
     */
    fun reportFailure(
        record: DurableSaveRecord,
        failure: Exception,
    ): DurableSavePublicationReceipt {
        val message = context.getString(R.string.save_failed)
        val failed = record.copy(
            error = context.actionableErrorMessage(message, failure),
        )
        try {
            persist(failed)
        } catch (persistence: Exception) {
            if (persistence !== failure) failure.addSuppressed(persistence)
        }
        return DurableSaveJobs.presentation.publish(
            failed.pending(SavePhase.FAILED, null),
            false,
        )
    }

    /**
     * The directory must be the default output directory or a canonical tree id. Any existing
     * output must share that directory and sit where its storage type is owned: a FILE directly
     * inside the shared music directory, a DOCUMENT within the tree, or MEDIA_STORE only for the
     * fixed directory id.
     */
    fun validateDestination(record: DurableSaveRecord) {
        val directoryId = record.request.directoryId
        val treeId = canonicalDocumentTreeId(directoryId)
        if (directoryId != getOutputDirectoryId(context, null) && treeId != directoryId) {
            throw IOException("Saved destination is not managed")
        }
        val target = record.output ?: return
        if (target.directoryId != directoryId) {
            throw IOException("Save output destination changed")
        }
        val owned = when (target.storageType) {
            RecordingStorageType.FILE ->
                directoryId == getSharedMusicRecordingsDirectory().absolutePath &&
                    File(target.id).parentFile?.absolutePath == directoryId
            RecordingStorageType.SAF_TREE ->
                treeId == directoryId &&
                    documentRecordingBelongsToTree(target.id, directoryId)
            RecordingStorageType.MEDIA_STORE ->
                directoryId == "mediastore:external:Music/Reverb"
        }
        if (!owned) {
            throw IOException("Save output location is not owned")
        }
    }

    companion object {
        @Volatile
        internal var instance: DurableSaveCoordinator? = null

        /**
         * Double-checked creation on the volatile field. The application context is stored, never
         * the caller's context.
         */
        fun get(context: Context): DurableSaveCoordinator =
            instance ?: synchronized(this) {
                instance ?: DurableSaveCoordinator(context.applicationContext)
                    .also { instance = it }
            }

        /**
         * Clears the request only when this service owns it, checked and cleared under the
         * DurableSaveJobs monitor.
         */
        fun clearRecoveryRequest(service: ReverbService) {
            synchronized(DurableSaveJobs) {
                if (DurableSaveJobs.recoveryOwner === service) {
                    DurableSaveJobs.recoveryOwner = null
                    DurableSaveJobs.recoveryRequest = null
                }
            }
        }

        /**
         * Minimum milliseconds between unforced progress publishes.
         */
        private const val ProgressInterval = 150L
        /**
         * Size of the scratch buffer used for pin verification.
         */
        private const val ChunkBytes = 64 * 1024
    }
}
