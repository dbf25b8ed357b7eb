/*
 * Merged lambdas of the capture service, chosen by classId: 0 delivers a running silence sample's
 * deadline on the main thread: once the deadline has passed the sample fails as timed out, and
 * otherwise the check is posted again for the deadline; the dispatch that carries the sample's
 * results is kept with it.
 */
package app.garravan.reverb

internal class ReverbServiceLambda26(
    private val service: ReverbService,
    private val dispatch: Any?,
    private val sample: SilenceSampleRequest,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                if (!sample.running() || service.serviceDestroying) return
                val remainingNanos = sample.deadlineNanos.value - System.nanoTime()
                if (remainingNanos <= 0L) {
                    sample.failSamplingTimeout(service.getString(R.string.silence_calibration_timeout))
                } else {
                    service.mainHandler.postDelayed(this, remainingNanos / 1_000_000L + 1L)
                }
            }
            else -> throw IllegalArgumentException("ReverbServiceLambda26 case $classId")
        }
    }
}
