/*
 * The queue of user-consent prompts for changing recordings the app may not change by itself:
 * MediaStore rows another app owns, which Android 11 and later delete only after the user agrees.
 * planDeletion tells whether a batch needs such a prompt; enqueueImmediate queues one and returns
 * the Deferred that its answer completes. Rename consents wait in renames while a rename host
 * (a screen that can show the prompt) is registered in renameHost. All state is guarded by this
 * object's monitor; completions counts answered prompts so the Library can refresh.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

internal object RecordingDeletionConsent {
    /** A prompt being shown: its request, whether it is still being prepared, and its answer. */
    class Review(
        val request: RecordingDeletionConsentRequest,
        var preparing: Boolean,
        val result: CompletableDeferred<Boolean> = CompletableDeferred(),
    )

    /** Queued requests by token (fontResolver), and the token of the one on screen (palette). */
    class PendingRequests {
        @JvmField
        var palette: Any? = null

        @JvmField
        var fontResolver: Any? = LinkedHashMap<String, Any?>()

        /** True when a queued or shown request has a target that predicate accepts. */
        fun anyRequest(predicate: (RecordingDeletionConsentTarget) -> Boolean): Boolean = synchronized(this) {
            @Suppress("UNCHECKED_CAST")
            (fontResolver as Map<String, Any?>).values.any { request ->
                (request as? RecordingDeletionConsentRequest)?.targets?.any(predicate) == true
            }
        }
    }

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** mutable holds the registered rename hosts; revision counts host retirements. */
    val renameHost = AutoStartPolicy(1).apply { mutable = LinkedHashSet<Any>() }
    val renames = LinkedHashMap<String, RecordingRenameConsentWork>()
    val pending = PendingRequests()
    val playbackRoutes = LinkedHashSet<RecordingPlaybackRoute>()
    var active: Review? = null
    private val answers = LinkedHashMap<String, CompletableDeferred<Boolean>>()
    private val completed = MutableStateFlow(0L)
    /** Bumped by signal; MainActivity watches it to show the next prompt. */
    val requestRevision = MutableStateFlow(0L)

    /** The number of prompts answered so far. */
    val completions: Flow<Long> = completed

    /** Wakes whatever shows the prompts, after requests were added or retired. */
    fun signal() {
        requestRevision.value += 1L
    }

    /** True when a queued deletion request covers the recording of the playback request. */
    fun holdsPlayback(request: RecordingPlaybackRequest): Boolean =
        pending.anyRequest { target ->
            target.recording.id == request.recordingId && target.recording.fileIdentity == request.fileIdentity
        }

    /** Whether deleting recordings needs the user's consent: MediaStore rows of another owner. */
    suspend fun planDeletion(context: Context, recordings: List<RecordingEntity>): Boolean = withContext(Dispatchers.IO) {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && recordings.any { recording ->
            recording.storageType == RecordingStorageType.MEDIA_STORE &&
                context.contentResolver.query(
                    Uri.parse(recording.id), arrayOf(MediaStore.MediaColumns.OWNER_PACKAGE_NAME), null, null, null,
                )?.use { cursor -> cursor.moveToFirst() && cursor.getString(0) != context.packageName } != false
        }
    }

    /** Queues a consent prompt for recordings; the Deferred completes with the user's answer. */
    fun enqueueImmediate(recordings: List<RecordingEntity>): Deferred<Boolean> {
        val request = RecordingDeletionConsentRequest(
            recordings.map { recording ->
                RecordingDeletionConsentTarget(
                    recording,
                    PendingDeletionIntent(recording.id, recording.sizeBytes, "", false, recording.storageType, null, recording.fileIdentity),
                    null,
                )
            },
        )
        val answer = CompletableDeferred<Boolean>()
        synchronized(this) {
            synchronized(pending) {
                @Suppress("UNCHECKED_CAST")
                (pending.fontResolver as LinkedHashMap<String, Any?>)[request.token] = request
            }
            answers[request.token] = answer
            signal()
        }
        return answer
    }

    /**
     * Ends review with result: its request leaves the queue, its waiter gets the answer, and the
     * Library is told. A destroyed host gives no answer, so the request is failed as refused.
     */
    suspend fun detachActive(review: Review, result: Boolean, destroyed: Boolean) {
        val token = review.request.token
        val answer = synchronized(this) {
            if (active === review) active = null
            synchronized(pending) {
                @Suppress("UNCHECKED_CAST")
                (pending.fontResolver as LinkedHashMap<String, Any?>).remove(token)
                if (pending.palette == token) pending.palette = null
            }
            signal()
            answers.remove(token)
        }
        review.result.complete(result && !destroyed)
        answer?.complete(result && !destroyed)
        completed.value += 1L
    }
}
