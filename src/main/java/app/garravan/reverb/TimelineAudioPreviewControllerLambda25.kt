/*
 * Shutdown sequence for the controller's executors, chosen by classId. Id 0 closes the prepared
 * reader, queues the id 1 job on the control executor, then shuts that executor down. Id 1 shuts
 * down the release executor.
 */
package app.garravan.reverb

class TimelineAudioPreviewControllerLambda25(val controller: TimelineAudioPreviewController, val classId: Byte) : Runnable {
    override fun run() {
        if (this.classId.toInt() == 0) {
            controller.closePreparedReader()
            val controlExecutor = controller.controlExecutor
            // The release executor is shut down from the control executor once its queued work is done.
            executeIfAccepted(controlExecutor, TimelineAudioPreviewControllerLambda25(controller, 1.toByte()))
            // ExecutorService.shutdown still runs tasks already queued, including the id 1 job
            // added just before.
            controlExecutor.shutdown()
        } else {
            controller.releaseExecutor.shutdown()
        }
    }

}
