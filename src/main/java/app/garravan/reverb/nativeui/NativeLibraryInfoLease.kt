/*
 * Shows a recording's codec, MIME type and location rows in an inline info view held by an
 * expansion lease. bind builds an identity key from the recording and the locale, and a new key
 * rebinds loading rows right away. While playing, a coroutine resolves the location on the IO
 * dispatcher and rebinds the rows when it returns. Detaching cancels only the pending load, and
 * closePresentation stops all later binds.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import app.garravan.reverb.InlinePlaybackRowOwner
import app.garravan.reverb.R
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.RecordingRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbInlineRecordingInfo

/**
 * Owns the [ReverbInlineRecordingInfo] view, a child coroutine scope, and the load Job that an
 * expansion lease holds. Every identity/preference change cancels the prior Job before launching
 * a new one, the key check makes sure only the latest result binds, and [closePresentation]
 * cancels the load and the scope.
 */
internal class NativeLibraryInfoLease(
    private val context: Context,
    environment: ReverbEnvironment,
    expansionScope: CoroutineScope,
) : LibraryInlineExpansionLease {

    // Resolves the location text shown in the third row, off the main thread.
    private val describeLocation: suspend (RecordingEntity) -> String = { recording ->
        withContext(Dispatchers.IO) { RecordingRepository.describeLocation(context, recording) }
    }

    /**
     * The Job is a child of the expansion scope's Job, so cancelling this scope stops only this
     * lease's work, while cancelling the expansion still reaches it.
     */
    private val scope = CoroutineScope(
        expansionScope.coroutineContext + Job(expansionScope.coroutineContext[Job]),
    )

    override val view = ReverbInlineRecordingInfo(context, environment)

    private var load: Job? = null
    /**
     * Compared by list equality, so a change in any field or in the locale counts as a new
     * recording.
     */
    private var key: List<Any?>? = null
    private var locationResolved = false
    private var closed = false

    override fun bind(
        entity: RecordingEntity,
        owner: InlinePlaybackRowOwner?,
        attached: Boolean,
        playing: Boolean,
        started: Boolean,
    ) {
        if (closed) return
        if (!attached) {
            load.also { load = null }?.cancel()
            return
        }
        val key = listOf(
            entity.id,
            entity.displayName,
            entity.directoryId,
            entity.storageType,
            entity.codecSummary,
            entity.mimeType,
            context.resources.configuration.locales.toLanguageTags(),
        )
        val sameRecording = this.key == key
        if (!sameRecording) {
            this.key = key
            locationResolved = false
        }
        // A new recording always drops the old load, and the same recording keeps a running load
        // only while playing.
        if (!sameRecording || !playing) load.also { load = null }?.cancel()
        // Example: same key, playing, no result yet and load null, so it falls through and
        // launches; with a load still running it returns instead of starting a second one.
        if (sameRecording && (!playing || locationResolved || load != null)) return
        val labels = listOf(
            R.string.recording_details_codec,
            R.string.recording_details_mime,
            R.string.recording_details_location,
        ).map(context::getString)
        // Only a new key shows the loading text, so a relaunch for the same recording keeps the
        // rows already shown.
        if (!sameRecording) view.bind(labels.bindRows(entity, context.getString(R.string.recording_details_loading)))
        if (!playing) return
        load = scope.launch {
            val location = try {
                describeLocation(entity)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure shows the recording id as the location text.
                entity.id
            }
            ensureActive()
            // The captured key stops a stale load from binding after the lease has moved to
            // another recording.
            if (!closed && this@NativeLibraryInfoLease.key == key) {
                locationResolved = true
                view.bind(labels.bindRows(entity, location))
            }
        }
    }

    override fun closePresentation() {
        closed = true
        load.also { load = null }?.cancel()
        scope.cancel()
    }

    override fun setEnvironment(environment: ReverbEnvironment) {
        view.bindEnvironment(environment)
    }

    override fun setPresentationAttached(attached: Boolean) {
        // Key and locationResolved stay as they are, so the next playing bind of the same
        // recording starts the load again.
        if (!attached) load.also { load = null }?.cancel()
    }

    private companion object {
        /**
         * The receiver must hold the labels in codec, MIME, location order, as bind builds them.
         */
        fun List<String>.bindRows(entity: RecordingEntity, location: String) = listOf(
            this[0] to entity.codecSummary, this[1] to entity.mimeType, this[2] to location,
        )
    }
}
