/*
 * Merged no-argument lambdas of the capture service, chosen by classId:
 * 2 runs a canonical capture command: starts the control service, then hands the command work on
 * to run after publication; 21 wakes a silence sample whose control changed (pending control runs
 * on the audio thread, then the sample state is delivered again on main); 22 starts sampling the
 * room for a silence sample on the audio thread; 29 is an action popup menu's onTerminal: the menu
 * entry drops the session if it still holds it, then the session closes; 25 and 26 finish and
 * start a spring fine-seek drag (garravan.ui.common.NativeSpringFineSeekState).
 */
package app.garravan.reverb

import garravan.ui.reverb.ReverbActionMenuHost
import kotlin.jvm.internal.Ref

class ReverbServiceLambda6(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val classId: Int,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            2 -> {
                val startControlService = first as () -> Unit
                val afterCanonicalPublication = second as (() -> Unit) -> Unit
                val work = third as CaptureCommandWork
                startControlService()
                afterCanonicalPublication { work.run() }
            }
            21 -> {
                val service = first as ReverbService
                val deliver = second as Runnable
                val sample = third as SilenceSampleRequest
                if (!service.serviceDestroying) {
                    service.audioHandler.post {
                        sample.processPendingControl()
                        service.mainHandler.post(deliver)
                    }
                }
            }
            22 -> {
                val service = first as ReverbService
                val sample = second as SilenceSampleRequest
                service.startSilenceSample(sample, third as SilenceCalibrationInput?)
            }
            25 -> {
                // Spring fine-seek finish: the pending delta is flushed (accumulator reset first),
                // then the end action stops the drag and reports onEndFineAdjust.
                val commits = (first as garravan.ui.common.FineSeekInputSession).commits
                val delta = commits.deltaSeconds
                commits.deltaSeconds = 0f
                commits.elapsedNanos = 0L
                if (delta != 0f) (second as (Any?) -> Any?)(delta)
                (third as () -> Any?)()
            }
            26 -> {
                // A tap-owning spring fine-seek run that began off the puck drags from its down x.
                val run = second as garravan.ui.common.NativeSpringFineSeekState.PointerRun
                (first as garravan.ui.common.NativeSpringFineSeekState)
                    .startDrag(run, Float.fromBits((run.down shr 32).toInt()), (third as garravan.ui.components.NativeSpringFineSeekGeometry).width)
            }
            29 -> {
                val entry = first as ReverbActionMenuHost.Entry
                val session = (second as Ref.ObjectRef<ReverbActionMenuHost.Session?>).element
                if (entry.session === session) entry.session = null
                session?.close()
            }
            else -> throw IllegalArgumentException("ReverbServiceLambda6 case $classId")
        }
    }
}
