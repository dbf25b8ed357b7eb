/*
 * Runs one of three token-bound background jobs for the preview controller, chosen by classId. Id
 * 0 opens and caches the prepared reader for a recording and reports its duration. Id 1 writes the
 * rest of a PCM buffer to an AudioTrack. Any other id builds a shuttle PCM source and hands it to
 * the controller's shuttle. Every branch checks its token against the controller, so work for a
 * superseded preview stops. When a timing queue exists, the shuttle branch also times the source
 * factory in wall-clock and thread CPU nanoseconds.
 */
package app.garravan.reverb

import android.content.Context
import android.media.AudioTrack
import android.os.Debug
import android.os.SystemClock
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import garravan.ui.common.DropdownGroupLambda0
import app.garravan.reverb.RecordingPcm16Reader.Companion.open

class TimelineAudioPreviewControllerLambda10 : () -> Any? {
    val classId: Byte
    val controller: TimelineAudioPreviewController
    val token: Long
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?

    constructor(track: AudioTrack, bytes: ByteArray, intRef: IntRef, booleanRef: BooleanRef, controller: TimelineAudioPreviewController, token: Long, auth: RecordingScrubAuthority?) {
        classId = 1
        first = track
        second = bytes
        third = intRef
        fourth = booleanRef
        this.controller = controller
        this.token = token
        fifth = auth
    }

    /**
     * The general constructor. The slot types must match what invoke casts for the given classId.
     * Id 0 expects context, recording, cleanup, duration callback and failure callback. Ids other
     * than 0 and 1 expect authority, stop callback, start callback, failure handler and source
     * factory.
     */
    constructor(controller: TimelineAudioPreviewController, token: Long, first: Any?, second: Any?, third: Function<*>?, fourth: Function1<*, *>?, fifth: Function<*>?, classId: Byte) {
        this.classId = classId
        this.controller = controller
        this.token = token
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }

    override fun invoke(): Any? {
        // classId 0 opens the prepared reader, 1 writes PCM to the track, anything else runs a shuttle step.
        when (classId.toInt()) {
            0 -> {
                val context = first as Context
                val entity = second as RecordingEntity
                val cleanup = third
                @Suppress("UNCHECKED_CAST")
                val onDuration = fourth as (Int) -> Unit
                @Suppress("UNCHECKED_CAST")
                val onFailure = fifth as (Exception) -> Unit
                prepareReader(controller, token, context, entity, cleanup, onDuration, onFailure)
                return Unit
            }
            1 -> {
                val track = first as AudioTrack
                val bytes = second as ByteArray
                val intRef = third as IntRef
                val booleanRef = fourth as BooleanRef
                // The shuttle currency check runs before any bytes are handed to the track.
                TimelineAudioPreviewController.shuttleCheckShuttleCurrent(controller, token, fifth as RecordingScrubAuthority?)
                val offset = intRef.element
                // Writes from the offset to the end of the buffer and returns AudioTrack's result
                // as the job's value. For example, a 4096-byte buffer at offset 1024 asks for 3072
                // bytes. The flag picks whether the write blocks.
                return track.write(bytes, offset, bytes.size - offset, if (booleanRef.element) AudioTrack.WRITE_BLOCKING else AudioTrack.WRITE_NON_BLOCKING)
            }
        }

        val controller = controller
        val token = token
        val auth = first as RecordingScrubAuthority?
        val onStopped = second as () -> Unit
        val onStarted = third as () -> Unit
        val fail = fourth as (Exception) -> Unit
        val sourceFactory = fifth as () -> TimelineAudioPreviewController.ShuttlePcmSource
        // A stale token or an inactive authority ends the job without calling any callback.
        if (!controller.isCurrent(token) || auth != null && !auth.active) {
            return Unit
        }
        try {
            val shuttleTimings = controller.shuttleTimings
            val source: TimelineAudioPreviewController.ShuttlePcmSource
            // Token 0 is never timed, even when a timing queue exists.
            if (shuttleTimings != null && token != 0L) {
                val startElapsed = SystemClock.elapsedRealtimeNanos()
                val startCpu = Debug.threadCpuTimeNanos()
                var succeeded = false
                var outputFrames: Int? = null
                source = try {
                    val value = sourceFactory.invoke()
                    outputFrames = when (val raw: Any = value) {
                        is ByteArray -> raw.size
                        is Int -> raw
                        else -> null
                    }
                    succeeded = true
                    value
                } finally {
                    // Runs in finally, so a throwing factory is still recorded, with succeeded
                    // false. The record also notes whether the token was still current when the
                    // factory returned.
                    val record = PreviewShuttleTiming(
                        token,
                        PreviewShuttleStage.SOURCE_FACTORY,
                        startElapsed,
                        SystemClock.elapsedRealtimeNanos() - startElapsed,
                        Debug.threadCpuTimeNanos() - startCpu,
                        succeeded,
                        controller.isCurrent(token),
                        outputFrames
                    )
                    // At most 512 timings are kept; further ones only raise the dropped counter.
                    synchronized(shuttleTimings) {
                        if (shuttleTimings.size >= 512) {
                            // The dropped counter stops at Int.MAX_VALUE instead of wrapping.
                            if (controller.droppedShuttleTimings < Int.MAX_VALUE) {
                                controller.droppedShuttleTimings++
                            }
                        } else {
                            shuttleTimings.addLast(record)
                        }
                    }
                }
            } else {
                source = sourceFactory.invoke()
            }
            controller.shuttle(token, source, onStarted, onStopped, fail, auth)
        } catch (e: Exception) {
            // Any failure from the factory or the shuttle goes through recovery. After that, the
            // active token is cleared only if it still equals this token, so a newer shuttle's
            // token is left alone.
            controller.postShuttleFailureRecovery(token, auth, onStopped, e, false)
            controller.activeShuttleToken.compareAndSet(token, 0L)
        }
        return Unit
    }

    private fun prepareReader(
        controller: TimelineAudioPreviewController,
        token: Long,
        context: Context,
        entity: RecordingEntity,
        cleanup: Any?,
        onDuration: (Int) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        // Cancellation is swallowed with no callback. Other exceptions reach onFailure only
        // through postIfCurrent, that is, only while the token is current.
        try {
            controller.checkCurrent(token)
            val existing = controller.preparedRecording
            // The reader is reopened only when nothing is prepared or a different recording is.
            // The old reader is closed first, and the new one is stored with its cleanup.
            if (existing == null || !samePlaybackRecording(existing, entity)) {
                controller.closePreparedReader()
                controller.preparedReader = open(context, entity, RecordingReadCleanup(cleanup))
                controller.preparedRecording = entity
                controller.preparedReaderCleanup = cleanup
            }

            val reader = checkNotNull(controller.preparedReader)
            val layout = reader.layout
            // For example, 480000 frames at 48000 Hz gives 10.0 s, which becomes 10000 ms. A
            // non-positive sample rate gives 0, which the clamp raises to 1 ms.
            val duration = if (layout.sampleRate <= 0) 0.0 else layout.frameCount.toDouble() / layout.sampleRate.toDouble()
            val durationMs = (duration * 1000.0).toLong().coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
            controller.postIfCurrent(token, NativeLibraryControllerExternalSyntheticLambda5(onDuration, durationMs, 2.toByte()))
        } catch (_: TimelineAudioPreviewController.PreviewCancelled) {
        } catch (e: Exception) {
            controller.postIfCurrent(token, DropdownGroupLambda0(onFailure, e, 2.toByte()))
        }
    }

}
