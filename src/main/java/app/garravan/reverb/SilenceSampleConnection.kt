/*
 * Receives the ReverbService binding for a SilenceSampleOwner and turns it into either a running
 * silence sample or a failure on the owner's request. A successful connection starts delivery and
 * capture work on the service. Disconnects, dead bindings and null bindings all fail the request,
 * and the last two also release the owner.
 */
package app.garravan.reverb

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

class SilenceSampleConnection(
    val owner: SilenceSampleOwner,
    val context: Context,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // A connection that arrives after release, or after the sample has stopped, is ignored.
        if (owner.released) return
        val sample = owner.request as SilenceSampleRequest
        if (!sample.running()) return
        val service = (service as? ReverbService.BackgroundRecorderBinder)?.service
        if (service == null) {
            sample.fail(
                context.getString(R.string.failure_sampling_connection),
                null,
            )
            return
        }
        val expected = owner.expectedInput as SilenceCalibrationInput?
        val deliver = ReverbServiceLambda26(service, null, sample, 0)
        val unbind = ReverbServiceLambda6(service, deliver, sample, 21)
        // This is stored on the request before the control state is read; if the control is not
        // already Held, it runs at once.
        sample.controlWakeup = unbind
        if (sample.control.get() !is SilenceSampleRequest.Control.Held) unbind()
        service.mainHandler.post(deliver)
        // Capture fails the sample if the service is being destroyed or postCaptureWork refuses
        // the work.
        val started = if (service.serviceDestroying) {
            false
        } else service.postCaptureWork(
            work = ReverbServiceLambda6(service, sample, expected, 22),
        )
        if (!started) sample.fail(
            service.getString(
                R.string.silence_sample_failed,
            ),
            null,
        )
    }

    /**
     * The request fails without releasing the owner, because Android keeps this binding and may
     * reconnect.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        (owner.request as SilenceSampleRequest).fail(
            context.getString(R.string.failure_sampling_connection),
            null,
        )
    }

    override fun onBindingDied(name: ComponentName?) {
        (owner.request as SilenceSampleRequest).fail(
            context.getString(R.string.failure_sampling_connection),
            null,
        )
        owner.release()
    }

    override fun onNullBinding(name: ComponentName?) {
        (owner.request as SilenceSampleRequest).fail(
            context.getString(R.string.failure_sampling_connection),
            null,
        )
        owner.release()
    }
}
