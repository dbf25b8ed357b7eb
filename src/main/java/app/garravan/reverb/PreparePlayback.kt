/*
 * Opens a recording for an inline MediaPlayer. On the IO dispatcher it opens either a verified
 * file stream or a provider descriptor whose stored identity is checked. Back on the caller's
 * context, it hands the source to the player only if the revision is unreleased and still uses
 * that player. The opened source sits in the pending slot until that handoff, and the finally
 * block closes whatever is still there, so stale, failed or cancelled attempts do not keep it
 * open.
 */
package app.garravan.reverb

import android.media.MediaPlayer
import android.net.Uri
import app.garravan.reverb.PcmNormalizer.providerDescriptorMatchesIdentity
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeRecordingInlinePlayerController.Revision.preparePlayback(
    player: MediaPlayer,
    controller: NativeRecordingInlinePlayerController
) {
    // Captured before suspending, so the checks use the recording this call began with.
    val expectedRecording = recording
    if (playbackBookkeeping.released) return
    val pending = AtomicReference<InlinePlayerMediaSource?>(null)
    try {
        val mediaSource = withContext(Dispatchers.IO) {
            val context = controller.appContext
            val cleanup = RecordingReadCleanup(this@preparePlayback::reportPlaybackCleanupFailure)
            when (expectedRecording.storageType) {
                RecordingStorageType.FILE -> {
                    // A null stream becomes an IllegalStateException, handled by the Exception
                    // catch below like any other open failure.
                    val stream = checkNotNull(
                        openVerifiedFileInputStream(expectedRecording, cleanup)
                    ) { "Recording changed on disk" }
                    InlinePlayerMediaSource(Objects.requireNonNull(stream.fd), stream)
                        .also(pending::set)
                }
                RecordingStorageType.MEDIA_STORE,
                RecordingStorageType.SAF_TREE -> {
                    val fileIdentity = expectedRecording.fileIdentity
                    // The stored identity must match both before and after the provider
                    // descriptor is opened.
                    check(
                        fileIdentity.isNotBlank() &&
                            recordingContentIdentityMatches(
                                context,
                                expectedRecording
                            )
                    ) { "Recording changed in provider" }
                    // A null descriptor is likewise an error; once opened, it must be closed on
                    // every failure path.
                    val descriptor = checkNotNull(
                        context.contentResolver.openFileDescriptor(
                            Uri.parse(expectedRecording.id),
                            "r"
                        )
                    ) { "Recording unavailable in provider" }
                    try {
                        check(
                            recordingContentIdentityMatches(
                                context,
                                expectedRecording
                            ) &&
                                providerDescriptorMatchesIdentity(
                                    fileIdentity,
                                    descriptor.fileDescriptor
                                )
                        ) { "Recording changed in provider while opening" }
                    } catch (failure: Throwable) {
                        // Whether the identity differs or its check fails, the descriptor is closed;
                        // a close failure is reported and attached as suppressed so the first
                        // failure stays the thrown error.
                        try {
                            descriptor.close()
                        } catch (closeFailure: Throwable) {
                            runCatching { cleanup.onFailure(closeFailure) }
                            failure.addSuppressed(closeFailure)
                        }
                        throw failure
                    }
                    // It is put into pending right away, so the finally block closes it if
                    // anything fails before handoff.
                    InlinePlayerMediaSource(
                        Objects.requireNonNull(descriptor.fileDescriptor),
                        descriptor
                    ).also(pending::set)
                }
            }
        }
        // The player may have been released or replaced during the IO work; then nothing is handed
        // off and the finally block closes the source.
        if (
            !playbackBookkeeping.released &&
            mediaPlayer === player
        ) {
            // The loop ends once the slot is cleared or holds something other than this source.
            while (
                !pending.compareAndSet(mediaSource, null) &&
                pending.get() === mediaSource
            ) {
                // Take the source out of the pending slot so the cleanup below leaves it open.
            }
            try {
                // The new source replaces the pinned one; a close failure of the old source is
                // only reported, so preparation still goes on.
                pinnedMediaSource.getAndSet(mediaSource)?.close()
            } catch (cleanupFailure: Throwable) {
                runCatching { reportPlaybackCleanupFailure(cleanupFailure) }
            }
            player.setDataSource(mediaSource.descriptor)
            player.prepareAsync()
        }
    } catch (failure: CancellationException) {
        // Cancellation is rethrown rather than treated as a playback failure.
        throw failure
    } catch (_: Exception) {
        // Other failures release the player and report only for the current attempt; a stale
        // attempt ends silently.
        if (!playbackBookkeeping.released && mediaPlayer === player) {
            releasePlayer()
            controller.input.callbacks.onPlaybackFailed()
        }
    } finally {
        try {
            pending.getAndSet(null)?.close()
        } catch (cleanupFailure: Throwable) {
            // Reporting is wrapped so its own failure cannot escape the finally block.
            runCatching { reportPlaybackCleanupFailure(cleanupFailure) }
        }
    }
}
