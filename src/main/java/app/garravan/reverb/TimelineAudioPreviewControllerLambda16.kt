/*
 * Deferred job that starts a controller stream for a recording's startMs to endMs range with the
 * flag set to true. The source comes from a Lambda14 id 1 job. The failure, player, prepare and
 * cleanup callbacks are passed through unchanged.
 */
package app.garravan.reverb

import android.content.Context

class TimelineAudioPreviewControllerLambda16(
    val controller: TimelineAudioPreviewController,
    val token: Long,
    val failure: BootResumeRetryLambda2,
    val player: NativeRecordingInlinePlayerControllerRevisionLambda4,
    val prepare: ReverbServiceLambda53,
    val cleanup: RangeExportEditorStateLambda4,
    val context: Context,
    val entity: RecordingEntity,
    val startMs: Int,
    val endMs: Int
) : () -> Unit {
    override fun invoke() {
        controller.stream(
            token,
            TimelineAudioPreviewControllerLambda14(controller, context, entity, startMs, endMs, token),
            true,
            failure,
            player,
            prepare,
            cleanup
        )
    }
}
