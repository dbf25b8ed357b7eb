/*
 * Holds the latest live level of one Home buffer and hands it to the blob renderer that shows that
 * buffer, if one is attached. clear() returns the blob to silence.
 */
package app.garravan.reverb

import garravan.ui.components.blob.AudioReactiveBlobView

class AudioBlobController {
    var view: AudioReactiveBlobView? = null
    var latestFrame = ReverbService.VisualizationFrame(FloatArray(0), 0f, false)
        private set

    fun updateActivity(activity: Float) {
        latestFrame = ReverbService.VisualizationFrame(floatArrayOf(activity), activity, false)
        view?.present(latestFrame)
    }

    fun clear() {
        latestFrame = ReverbService.VisualizationFrame(FloatArray(0), 0f, false)
        view?.present(latestFrame)
    }
}
