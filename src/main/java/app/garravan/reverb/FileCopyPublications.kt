/*
 * Keeps a durable journal of FILE copy publications as a set of encoded strings in recorder
 * preferences, and serializes every read and rewrite of it behind one coroutine mutex. Callers
 * take a snapshot holding a revision counter and the decoded records, then hand it to
 * catalogCommit, which runs their commit only if neither has moved since. Every journal change
 * goes through replaceLocked, which swaps one encoded record for another, bumps the revision and
 * links each token to a shared recovery incident owner. withSource separately stops two
 * publications from running at once for the same file path.
 */
package app.garravan.reverb

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object FileCopyPublications {
    private val mutex = Mutex()
    /**
     * Holds the absolute paths of files currently inside withSource, so a second claim on the same
     * path fails.
     */
    internal val activeSources = ConcurrentHashMap.newKeySet<String>()
    private val recoveryIncidents = RecordingReadCleanup(5)
    /**
     * Bumped on every persisted journal change and kept only in memory, so it starts at zero in
     * each process.
     */
    private var revision = 0L

    /**
     * Caller must hold mutex. Sorting by token makes the list order stable, so two reads of the
     * same journal compare equal in catalogCommit.
     */
    private fun readLocked(context: Context): List<FileCopyPublication> {
        val raw = requireDurableStringSet(
            RecorderPreferences.getRecorderPreferences(context),
            PrefKey.FILE_COPY_PUBLICATIONS,
        )
        if (raw.isEmpty()) return emptyList()
        // Looked up only for a non-empty journal.
        val managedDirectories = managedRecordingFileDirectoryIds(context)
        val publications = raw.map { encoded ->
            val publication = decodeFileCopyPublication(encoded)
                ?: recordingDataError("Invalid FILE copy publication journal")
            if (
                !recordingFileStorageIdIsManaged(publication.sourceId, managedDirectories) ||
                !recordingFileStorageIdIsManaged(publication.targetId, managedDirectories)
            ) {
                recordingDataError("FILE copy publication is outside managed storage")
            }
            publication
        }.sortedBy(FileCopyPublication::token)
        // Repeated tokens shrink the set: records with tokens a, a, b give a set of size 2 and
        // raise an error.
        val tokens = publications.map(FileCopyPublication::token).toSet()
        if (tokens.size != publications.size) {
            recordingDataError("Duplicate FILE copy transaction")
        }
        // Every record with a given token shares one owner object, created the first time that
        // token is seen.
        for (publication in publications) {
            @Suppress("UNCHECKED_CAST")
            val owner = (recoveryIncidents.onFailure as HashMap<String, FileCopyRecoveryIncidentOwner>)
                .getOrPut(publication.token) { FileCopyRecoveryIncidentOwner() }
            publication.recoveryIncidentOwner = owner
        }
        return publications
    }

    // Returns true when the recovery takes over an incident that was neither reported nor retired.
    private fun replaceLocked(
        context: Context,
        previous: FileCopyPublication?,
        next: FileCopyPublication?,
        recoveryRequired: FileCopyRecoveryRequired?,
    ): Boolean {
        val preferences = RecorderPreferences.getRecorderPreferences(context)
        val previousRaw = requireDurableStringSet(preferences, PrefKey.FILE_COPY_PUBLICATIONS)
        // previousRaw stays unchanged because it is passed on as the expected state of the
        // replacement.
        val nextRaw = previousRaw.toMutableSet()
        previous?.let {
            // The exact encoding of previous must still be stored, so a record changed since the
            // caller read it is not overwritten.
            if (!nextRaw.remove(encodeFileCopyPublication(it))) {
                recordingDataError("FILE copy transaction changed")
            }
        }
        next?.let { pending ->
            if (decodeFileCopyPublication(encodeFileCopyPublication(pending)) != pending) {
                recordingDataError("Invalid FILE copy transaction")
            }
            // Runs after previous is removed, so replacing a record with an updated copy under the
            // same token is allowed.
            if (nextRaw.any { decodeFileCopyPublication(it)?.token == pending.token }) {
                recordingDataError("Duplicate FILE copy transaction")
            }
            nextRaw.add(encodeFileCopyPublication(pending))
        }
        // When nothing changes, for example both arguments null, nothing is written and revision
        // stays the same.
        if (nextRaw == previousRaw) return false
        if (
            !commitDurableStringSetReplacement(
                preferences,
                PrefKey.FILE_COPY_PUBLICATIONS,
                previousRaw,
                nextRaw,
            )
        ) {
            recordingDataError("Unable to persist FILE copy publication")
        }
        // Runs only after a successful persist.
        revision++
        next?.let { pending ->
            @Suppress("UNCHECKED_CAST")
            val owner = (recoveryIncidents.onFailure as HashMap<String, FileCopyRecoveryIncidentOwner>)
                .getOrPut(pending.token) { FileCopyRecoveryIncidentOwner() }
            pending.recoveryIncidentOwner = owner
        }
        // Only removing a record or changing its token retires the old owner. An update that keeps
        // the token, such as VERIFIED to CATALOGED, keeps it.
        if (previous == null || previous.token == next?.token) return false
        recoveryRequired?.incidentOwnedByRecovery = true
        val transferRecoveryIncident = recoveryRequired != null
        @Suppress("UNCHECKED_CAST")
        val owner = (recoveryIncidents.onFailure as HashMap<String, FileCopyRecoveryIncidentOwner>)
            .remove(previous.token)
            ?: previous.recoveryIncidentOwner
            ?: FileCopyRecoveryIncidentOwner()
        previous.recoveryIncidentOwner = owner
        // Under the owner's lock the result is true only for a recovery call on an owner not yet
        // reported or retired. The owner ends up retired either way, so a repeat call returns
        // false.
        val transferred = synchronized(owner) {
            if (
                transferRecoveryIncident &&
                !owner.reported &&
                !owner.retired
            ) {
                true
            } else {
                false
            }.also {
                owner.retired = true
            }
        }
        return transferred
    }

    fun snapshot(context: Context): FileCopyPublicationSnapshot = runBlocking {
        mutex.withLock {
            FileCopyPublicationSnapshot(revision, readLocked(context))
        }
    }

    /**
     * A concurrent or nested call for the same path fails before body runs. finally releases the
     * claim even when body throws.
     */
    fun <T> withSource(
        file: File,
        body: () -> T,
    ): T {
        val key = file.absolutePath
        if (!activeSources.add(key)) {
            recordingDataError("FILE publication is already active")
        }
        try {
            return body()
        } finally {
            activeSources.remove(key)
        }
    }

    suspend fun <T> catalogCommit(
        context: Context,
        snapshot: FileCopyPublicationSnapshot?,
        allowedPredecessors: List<FileCopyPublication>,
        commit: suspend () -> T,
    ): T = if (snapshot == null) {
        // Without a snapshot, commit runs outside the mutex and no predecessors may be passed.
        check(allowedPredecessors.isEmpty())
        commit()
    } else {
        mutex.withLock {
            // Comparing revision as well catches a journal that changed and then returned to the
            // same records.
            if (
                revision != snapshot.revision ||
                readLocked(context) != snapshot.records
            ) {
                throw IOException("FILE publication changed during catalog observation")
            }
            val result = commit()
            // Verified predecessors become cataloged once the commit has succeeded.
            for (predecessor in allowedPredecessors) {
                // Each advance keeps the token, so it persists and bumps revision but keeps the
                // owner.
                if (predecessor.phase != FileCopyPhase.VERIFIED) continue
                val cataloged = predecessor.copy(phase = FileCopyPhase.CATALOGED)
                replaceLocked(context, predecessor, cataloged, null)
            }
            result
        }
    }

    /**
     * recoveryRequired is null here, so the result is always false.
     */
    fun replace(
        context: Context,
        previous: FileCopyPublication?,
        next: FileCopyPublication?,
    ): Boolean = runBlocking {
        mutex.withLock {
            replaceLocked(context, previous, next, null)
        }
    }

    /**
     * Removes previous without adding a record and returns true only when the recovery takes over
     * its incident.
     */
    fun replaceRecovery(
        context: Context,
        previous: FileCopyPublication?,
        recoveryRequired: FileCopyRecoveryRequired?,
    ): Boolean = runBlocking {
        mutex.withLock {
            replaceLocked(context, previous, null, recoveryRequired)
        }
    }
}

/** Fails a journal read or write with an IOException carrying message. */
internal fun recordingDataError(message: String): Nothing = throw IOException(message)

/** The folders whose FILE recordings the app manages, as absolute paths. */
internal fun managedRecordingFileDirectoryIds(context: Context): Set<String> =
    setOf(getSharedMusicRecordingsDirectory().absolutePath)

/** True when id is the absolute path of a file directly inside one of directories. */
internal fun recordingFileStorageIdIsManaged(id: String, directories: Set<String>): Boolean =
    File(id).let { it.isAbsolute && it.parent in directories }

/** Commits next under key only while the stored set still equals expected; false otherwise. */
internal fun commitDurableStringSetReplacement(
    preferences: android.content.SharedPreferences,
    key: String,
    expected: Set<String>,
    next: Set<String>,
): Boolean =
    requireDurableStringSet(preferences, key) == expected &&
        preferences.edit().putStringSet(key, HashSet(next)).commit()
