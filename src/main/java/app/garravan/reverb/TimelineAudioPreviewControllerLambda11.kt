/*
 * Captures every input of one shuttle grain render so it can run later as a no-argument job.
 * invoke passes them unchanged to shuttleRenderGrain and returns its result. The Ref fields are
 * shared holders, so any update the render makes to the output positions or the ShortArray is seen
 * by whoever created the job.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

class TimelineAudioPreviewControllerLambda11(
    val source: TimelineAudioPreviewController.ShuttlePcmWindow,
    val sampleRate: Double,
    val anchorPosition: Double,
    val channels: Int,
    val queueCapacityFrames: Int,
    val budget: ShuttleRenderBudget,
    val process: Ref.ObjectRef<ShortArray>,
    val observedMinimumGain: Float,
    val maximumRate: Double,
    val elapsedGrainSeconds: Double,
    val subtraction: Int?,
    val nextOutputFrame: Ref.DoubleRef,
    val outputFrame: Ref.IntRef
) : () -> Any? {
    override fun invoke(): Any? {
        return TimelineAudioPreviewController.shuttleRenderGrain(
            source,
            sampleRate,
            anchorPosition,
            channels,
            queueCapacityFrames,
            budget,
            process,
            observedMinimumGain,
            maximumRate,
            elapsedGrainSeconds,
            subtraction,
            nextOutputFrame,
            outputFrame
        )
    }
}
