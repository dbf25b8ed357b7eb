/*
 * The durable incident history (crashes, abnormal exits, interrupted captures, input issues) with
 * the session and process markers it is recovered from. It also persists a capture input
 * observation for an incident and, in some cases, an auto-start handoff afterwards. The first
 * persist step always stores the incident through record. A second step runs only when a policy
 * exists and is ongoing. That step calls completeOpenAutoStartHandoff with the
 * history end time computed from the policy. Both steps hand their failures to reportFailure.
 */
package app.garravan.reverb

import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.time.ZoneId
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object RecordingIncidentStore {
    /** Runs history writes off the caller's thread; a failed write does not cancel later ones. */
    @JvmField
    val historyMutationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Records an unexpected error as an incident in the background; recording never throws. */
    @JvmStatic
    fun recordUnexpectedErrorInBackground(context: Context, scope: String, throwable: Throwable) {
        val appContext = context.applicationContext ?: context
        val description = unexpectedErrorIncidentDescription(scope, throwable)
        historyMutationScope.launch { runCatching { recordUnexpectedErrorDescription(appContext, description) } }
    }

    /** Records an observed capture input change as an input incident, in the background. */
    fun recordCaptureInputObservation(
        context: Context,
        observedAtMillis: Long,
        reason: CaptureInputObservationReason,
        policy: AutoStartPolicy?,
    ) {
        val appContext = context.applicationContext ?: context
        val incident = RecordingIncident(
            occurredAtMillis = observedAtMillis,
            kind = RecordingIncidentKind.INPUT_ISSUE,
            description = reason.description,
        )
        historyMutationScope.launch {
            recordCaptureInputObservation(incident, policy, { error, scope ->
                recordUnexpectedErrorInBackground(appContext, scope, error)
            }, appContext)
        }
    }

    /** Bumped on every history change; the incident screens reload on each new value. */
    val historyRevision = MutableStateFlow(0L)
    private val historyRevisionCounter = AtomicLong()

    /** The last history each file was seen with, and the files whose readers still owe a reload signal. */
    object historyPublication {
        val cache = HashMap<File, List<RecordingIncident>>()
        val refreshPending: MutableSet<File> = Collections.synchronizedSet(HashSet())
    }

    @JvmField
    val pendingCaptureInterruptionRetries = RecorderStateReadErrorGate()
    @JvmField
    val pendingServiceStopIncidentRetries = RecorderStateReadErrorGate()
    @JvmField
    val observationAdmission = CaptureObservationAdmission()

    fun historyFile(context: Context) = AtomicFile(File(context.noBackupFilesDir, "recording-incidents.bin"))
    fun sessionFile(context: Context) = AtomicFile(File(context.noBackupFilesDir, "recording-session.bin"))
    fun pendingSessionFile(context: Context) = AtomicFile(File(context.noBackupFilesDir, "recording-pending-sessions.bin"))
    private fun processFile(context: Context) = AtomicFile(File(context.noBackupFilesDir, "app-process.bin"))

    fun signalHistoryChanged() {
        historyRevision.value = historyRevisionCounter.updateAndGet(RecordingIncidentStoreLambda25())
    }

    /** Makes entries the known history of file, then tells the incident screens. */
    fun publishHistory(file: File, entries: List<RecordingIncident>, setCache: () -> Unit) {
        synchronized(historyPublication) {
            setCache()
            historyPublication.cache[file.absoluteFile] = entries
        }
        signalHistoryChanged()
    }

    /** The stored history, oldest first; a change made behind the last known copy marks a reload as owed. */
    fun readHistory(file: AtomicFile): List<RecordingIncident> {
        val stored = readAtomic(file) { input -> List(input.readInt()) { readIncident(input) } } ?: emptyList()
        val key = file.baseFile.absoluteFile
        synchronized(historyPublication) {
            val known = historyPublication.cache.put(key, stored)
            if (known != null && known != stored) historyPublication.refreshPending += key
        }
        return stored
    }

    suspend fun loadHistory(context: Context, zoneId: ZoneId): IncidentHistoryPresentation =
        StoredIncidentHistoryAccess(context).readHistory()

    /** Rewrites the history through change under the store's lock, then publishes it. */
    private fun mutateHistory(
        context: Context,
        onPublicationStarted: () -> Unit = {},
        change: (List<RecordingIncident>) -> List<RecordingIncident>,
    ) = synchronized(this) {
        val file = historyFile(context)
        val current = readHistory(file)
        val next = change(current)
        if (next == current) return@synchronized
        val publicationAttempted = Ref.BooleanRef()
        RecordingIncidentStoreWriteAtomic4(publicationAttempted, onPublicationStarted).invoke()
        writeAtomic(file) { output ->
            output.writeInt(next.size)
            next.forEach { writeIncident(output, it) }
        }
        publishHistory(file.baseFile, next) {}
    }

    /** Appends incident unless allowDuplicate is false and an entry for the same incident is stored (a tombstone included). */
    fun appendIncident(context: Context, incident: RecordingIncident, allowDuplicate: Boolean) =
        mutateHistory(context) { history ->
            if (!allowDuplicate && history.any { it.recordingIncidentReferenceMatches(incident) }) history else history + incident
        }

    fun record(context: Context, incident: RecordingIncident, onPublicationStarted: () -> Unit) =
        mutateHistory(context, onPublicationStarted) { history ->
            if (history.any { it.recordingIncidentReferenceMatches(incident) }) history else history + incident
        }

    /** Stores an unexpected error of this process at once, on the caller's thread; captureArmedAtMillis tells of capture that ran. */
    @JvmOverloads
    fun recordUnexpectedErrorDescription(context: Context, description: String, captureArmedAtMillis: Long = -1) {
        val marker = currentAppProcessMarker()
        appendIncident(
            context,
            RecordingIncident(
                occurredAtMillis = System.currentTimeMillis(),
                kind = RecordingIncidentKind.UNEXPECTED_ERROR,
                pid = marker.pid,
                processStartedAtMillis = marker.processStartedAtMillis,
                captureArmedAtMillis = captureArmedAtMillis,
                description = description,
            ),
            true,
        )
    }

    /** Closes the stored history of an open incident at nextHistoryEndAtMillis. */
    fun completeOpenAutoStartHandoff(appContext: Context, incident: RecordingIncident, nextHistoryEndAtMillis: Long) =
        mutateHistory(appContext) { history ->
            history.map { if (it.recordingIncidentReferenceMatches(incident)) it.copy(resumedAtMillis = nextHistoryEndAtMillis) else it }
        }

    private fun updateIncidents(context: Context, incidents: List<RecordingIncident>, update: (RecordingIncident) -> RecordingIncident) =
        mutateHistory(context) { history ->
            history.map { stored -> if (incidents.any { stored.recordingIncidentReferenceMatches(it) }) update(stored) else stored }
        }

    /** Deleted incidents stay stored as tombstones, so a retried recovery cannot bring them back. */
    fun deleteIncident(context: Context, incident: RecordingIncident) =
        updateIncidents(context, listOf(incident)) { it.copy(acknowledgedAtMillis = Long.MIN_VALUE) }

    fun hideIncident(context: Context, incident: RecordingIncident) = deleteIncident(context, incident)

    fun deleteOccurrences(context: Context, occurrences: List<*>) =
        updateIncidents(context, occurrences.filterIsInstance<RecordingIncident>()) { it.copy(acknowledgedAtMillis = Long.MIN_VALUE) }

    fun toggleIncidentAcknowledged(context: Context, incident: RecordingIncident) =
        updateIncidents(context, listOf(incident)) {
            it.copy(acknowledgedAtMillis = if (it.acknowledged) 0L else System.currentTimeMillis())
        }

    fun readSession(file: AtomicFile): ActiveRecordingSessionMarker? = readAtomic(file, ::readMarker)

    fun writeSession(file: AtomicFile, marker: ActiveRecordingSessionMarker) = writeAtomic(file) { writeMarker(it, marker) }

    fun readPendingSessions(file: AtomicFile): List<PendingRecordingSession> =
        readAtomic(file) { input ->
            List(input.readInt()) { PendingRecordingSession(readMarker(input), input.readLong(), input.readLong()) }
        } ?: emptyList()

    private fun writePendingSessions(file: AtomicFile, sessions: List<PendingRecordingSession>) {
        if (sessions.isEmpty()) return deleteAtomicDurablyIfPresent(file)
        writeAtomic(file) { output ->
            output.writeInt(sessions.size)
            sessions.forEach { writeMarker(output, it.marker); output.writeLong(it.resumedAtMillis); output.writeLong(it.endedByMillis) }
        }
    }

    fun deleteAtomicDurablyIfPresent(file: AtomicFile) {
        if (PcmNormalizer.atomicFileRegularBackingState(file.baseFile) == StoragePathState.MISSING &&
            !File(file.baseFile.path + ".bak").exists()) return
        file.delete()
        RecordingIncidentStoreDeleteIncidentAtomicStateDurably(requireNotNull(file.baseFile.parentFile))
    }

    fun markerBelongsToCurrentProcess(marker: ActiveRecordingSessionMarker): Boolean =
        marker.pid == Process.myPid() && marker.processStartElapsedRealtimeMillis == Process.getStartElapsedRealtime()

    /** The shutdown incident of an armed session for which no recorded exit is known. */
    fun incidentWithoutExitEvidence(
        matchingMarker: ActiveRecordingSessionMarker,
        occurredAtMillis: Long,
        description: String,
    ) = RecordingIncident(
        occurredAtMillis = occurredAtMillis,
        kind = RecordingIncidentKind.UNEXPECTED_SHUTDOWN,
        pid = matchingMarker.pid,
        captureArmedAtMillis = matchingMarker.armedAtMillis,
        description = description,
    )

    /** Retires the stored session if it is still marker; false when it changed meanwhile. */
    fun disarmInterruptedSession(file: AtomicFile, marker: ActiveRecordingSessionMarker): Boolean {
        if (readSession(file) != marker) return false
        val disarmed = marker.copy(armed = false)
        writeSession(file, disarmed)
        disarmedSessionConfirmation(file)(disarmed)
        return true
    }

    /**
     * An armed session left by another process means capture was cut off: it becomes a pending
     * session, then every pending session is turned into an incident. True while some remain.
     */
    fun recoverPriorSessionIfNeeded(context: Context): Boolean = synchronized(this) {
        val file = sessionFile(context)
        val marker = readSession(file)
        if (marker != null && sessionArmed(marker) && !markerBelongsToCurrentProcess(marker)) {
            val now = System.currentTimeMillis()
            val pendingFile = pendingSessionFile(context)
            val pending = readPendingSessions(pendingFile)
            if (pending.none { it.marker == marker }) writePendingSessions(pendingFile, pending + PendingRecordingSession(marker, now, now))
            durableSessionDeletion(file)()
        }
        resolvePendingSessions(context)
    }

    fun resolvePendingSessions(context: Context): Boolean {
        val file = pendingSessionFile(context)
        val toIncident = IncidentAction27(context, 0)
        for (session in readPendingSessions(file)) {
            val incident = toIncident(session) as RecordingIncident?
                ?: incidentWithoutExitEvidence(session.marker, session.marker.armedAtMillis, "Recording process ended while capture was running")
                    .copy(resumedAtMillis = session.resumedAtMillis)
            appendIncident(context, incident, false)
        }
        writePendingSessions(file, emptyList())
        return readPendingSessions(file).isNotEmpty()
    }

    /** loadCurrentMarker false puts this process in place of the stored current marker. */
    fun readProcessState(file: AtomicFile, loadCurrentMarker: Boolean): AppProcessRecoveryState? =
        readAtomic(file) { input ->
            val current = AppProcessMarker(input.readInt(), input.readLong())
            val pending = List(input.readInt()) { PendingAppProcessExit(AppProcessMarker(input.readInt(), input.readLong()), input.readLong()) }
            AppProcessRecoveryState(if (loadCurrentMarker) current else currentAppProcessMarker(), pending)
        }

    /** Exits that only a later process can see: killed, frozen or crashed in native code, not an uncaught Java error. */
    private val unexpectedExitReasons = setOf(
        ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
    )

    fun describeMatchingExit(context: Context, marker: AppProcessMarker, pendingExit: PendingAppProcessExit): ApplicationExitInfo? =
        AppProcessExitLookup(context, marker, pendingExit)()?.takeIf { it.reason in unexpectedExitReasons }

    /**
     * The process that wrote app-process.bin last, if not this one, has ended: its recorded exit
     * becomes an incident, unless the session recovery has already listed that exit as capture
     * cut off. This process is then marked current. True while exits stay pending.
     */
    fun recoverUnexpectedProcessExitAndMarkCurrent(context: Context): Boolean = synchronized(this) {
        val file = processFile(context)
        val current = currentAppProcessMarker()
        val state = readProcessState(file, loadCurrentMarker = true)
        if (state != null && state.current == current && state.pending.isEmpty()) return@synchronized false
        val pending = state?.pending.orEmpty().toMutableList()
        if (state != null && state.current != current && state.current.pid > 0) {
            pending += PendingAppProcessExit(state.current, System.currentTimeMillis())
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val toIncident = appProcessExitIncident(context)
            val recorded = readHistory(historyFile(context))
            pending.forEach { exit ->
                toIncident(exit)?.takeIf { exited -> recorded.none { it.pid == exited.pid && it.occurredAtMillis == exited.occurredAtMillis } }
                    ?.let { appendIncident(context, it, false) }
            }
        }
        // Exits are recorded by the time a later process looks, so none is kept for another try.
        writeAtomic(file) { output ->
            output.writeInt(current.pid)
            output.writeLong(current.processStartedAtMillis)
            output.writeInt(0)
        }
        false
    }

    fun retryPendingCaptureInterruptionRetries(context: Context) =
        pendingCaptureInterruptionRetries.retryOwned(context.noBackupFilesDir.absoluteFile) { IncidentAction26(context, 0)(it) }

    fun retryPendingServiceStopIncidentRetries(context: Context) =
        pendingServiceStopIncidentRetries.retryOwned(context.noBackupFilesDir.absoluteFile, serviceStopIncidentAppender(context))

    private fun <T> readAtomic(file: AtomicFile, read: (DataInputStream) -> T): T? {
        val input = try {
            file.openRead()
        } catch (absent: FileNotFoundException) {
            return null
        }
        return DataInputStream(input.buffered()).use { data ->
            if (data.readInt() != STORE_FORMAT) throw IOException("Unknown incident store format")
            read(data)
        }
    }

    private fun writeAtomic(file: AtomicFile, write: (DataOutputStream) -> Unit) {
        requireNotNull(file.baseFile.parentFile).mkdirs()
        val stream = file.startWrite()
        try {
            val data = DataOutputStream(stream)
            data.writeInt(STORE_FORMAT)
            write(data)
            data.flush()
            file.finishWrite(stream)
        } catch (failure: Throwable) {
            file.failWrite(stream)
            throw failure
        }
        RecordingIncidentStoreWriteAtomic3(file, 0).invoke()
    }

    private fun writeMarker(output: DataOutputStream, marker: ActiveRecordingSessionMarker) = with(marker) {
        output.writeBoolean(armed); output.writeInt(pid); output.writeLong(processStartElapsedRealtimeMillis)
        output.writeLong(armedAtMillis); output.writeLong(armedElapsedRealtimeMillis)
        output.writeLong(packageLastUpdateTimeMillis); output.writeInt(bootCount)
    }

    private fun readMarker(input: DataInputStream) = ActiveRecordingSessionMarker(
        input.readBoolean(), input.readInt(), input.readLong(), input.readLong(), input.readLong(), input.readLong(), input.readInt(),
    )

    private fun writeIncident(output: DataOutputStream, incident: RecordingIncident) = with(incident) {
        for (value in longArrayOf(occurredAtMillis, resumedAtMillis, acknowledgedAtMillis, pssKb, rssKb, processStartedAtMillis, captureArmedAtMillis, observationId)) {
            output.writeLong(value)
        }
        for (value in intArrayOf(kind.storageCode, exitReason, exitStatus, pid, importance)) output.writeInt(value)
        val text = description?.toByteArray(Charsets.UTF_8)
        output.writeInt(text?.size ?: -1)
        if (text != null) output.write(text)
    }

    private fun readIncident(input: DataInputStream): RecordingIncident {
        val longs = LongArray(8) { input.readLong() }
        val ints = IntArray(5) { input.readInt() }
        val length = input.readInt()
        val description = if (length < 0) null else String(ByteArray(length).also(input::readFully), Charsets.UTF_8)
        return RecordingIncident(
            occurredAtMillis = longs[0], resumedAtMillis = longs[1], acknowledgedAtMillis = longs[2],
            kind = RecordingIncidentKind.entries.first { it.storageCode == ints[0] },
            exitReason = ints[1], exitStatus = ints[2], pid = ints[3], importance = ints[4],
            pssKb = longs[3], rssKb = longs[4], processStartedAtMillis = longs[5], captureArmedAtMillis = longs[6],
            description = description, observationId = longs[7],
        )
    }

    private const val STORE_FORMAT = 0x52564931

    internal data class CaptureQueueRevision(
        val base: File,
        val directoryIdentity: String,
        val descriptorIdentity: String,
    )

    internal data class CaptureResume(
        val targets: CaptureResumeTargets,
        val resumedAtMillis: Long,
    )

    suspend fun recordCaptureInputObservation(
        incident: RecordingIncident,
        policy: AutoStartPolicy?,
        reportFailure: (Throwable, String) -> Unit,
        appContext: Context,
    ) {
        /**
         * With no policy, or with an ongoing one, the incident is stored unchanged. Otherwise a
         * copy is stored whose history is closed at the policy's end time, computed from
         * occurredAtMillis.
         */
        val openIncident = if (policy == null || policy.isOngoing) {
            incident
        } else {
            incident.copy(
                resumedAtMillis = policy.historyEndAtMillis(incident.occurredAtMillis),
            )
        }
        val openRetained = Ref.BooleanRef()
        persistCaptureInputObservation(
            persist = { record(appContext, openIncident, onPublicationStarted = { openRetained.element = true }) },
            pause = { delay(it) },
            report = { reportFailure(it, "Capture input observation") },
        )
        /**
         * The identity check holds only when no copy was made, meaning the policy is ongoing. So
         * the handoff runs only for ongoing policies, and only after the first persist step.
         */
        if (policy != null && openIncident === incident) {
            val nextHistoryEndAtMillis = policy.historyEndAtMillis(incident.occurredAtMillis)
            persistCaptureInputObservation(
                persist = {
                    completeOpenAutoStartHandoff(
                        appContext = appContext,
                        incident = incident,
                        nextHistoryEndAtMillis = nextHistoryEndAtMillis,
                    )
                },
                pause = { delay(it) },
                report = { reportFailure(it, "Capture input observation") },
            )
        }
    }

}

/** The description of an unexpected-error incident: where it happened, then the stack trace. */
fun unexpectedErrorIncidentDescription(scope: String, throwable: Throwable): String =
    "$scope\n${throwable.stackTraceToString()}"

/** A previous process as the process state lists it while its exit is still to be looked up. */
internal typealias AppPendingStateMarker = PendingAppProcessExit

/** Names one incident across rewrites of the history: its kind, time, process and observation. */
fun durableRecordingIncidentIdentity(incident: RecordingIncident): String = with(incident) {
    "${kind.storageCode}:$occurredAtMillis:$pid:$processStartedAtMillis:$captureArmedAtMillis:$observationId"
}

/** True when both are the same incident, whatever was changed on it since (acknowledged, ended, deleted). */
fun RecordingIncident.recordingIncidentReferenceMatches(other: RecordingIncident): Boolean =
    durableRecordingIncidentIdentity(this) == durableRecordingIncidentIdentity(other)

@JvmName("recordingIncidentReferencesMatch")
fun recordingIncidentReferenceMatches(first: RecordingIncident, second: RecordingIncident): Boolean =
    first.recordingIncidentReferenceMatches(second)

/** Appends a queued service-stop incident to the history. */
internal fun serviceStopIncidentAppender(context: Context): (PendingProcessIncidentRetry) -> Unit = { retry ->
    RecordingIncidentStore.appendIncident(context, retry.incident, false)
}

/** Flushes a directory's entries, so files created, renamed or deleted in it survive a crash. */
fun forceRecordingDirectoryDurable(directory: File) {
    // A directory opens for reading only; force(true) then syncs its entries.
    FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
}

@JvmName("forceDirectoryDurable")
fun File.forceRecordingDirectoryDurable() = forceRecordingDirectoryDurable(this)

/** Makes the state of this file's directory entry (present or gone) durable. */
fun confirmFileDirectoryStateDurable(file: File) = requireNotNull(file.parentFile).forceRecordingDirectoryDurable()

@JvmName("confirmDirectoryStateDurable")
fun File.confirmFileDirectoryStateDurable() = confirmFileDirectoryStateDurable(this)

/** Confirms durably that no AtomicFile stands at this path; throws IOException(message) otherwise. */
internal fun File.requireDurableIncidentAtomicAbsence(message: () -> String) {
    confirmFileDirectoryStateDurable()
    if (PcmNormalizer.atomicFileRegularBackingState(this) != StoragePathState.MISSING) throw IOException(message())
}
