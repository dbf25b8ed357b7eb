/*
 * Holds the latest live frame of one Home buffer (level, spectrum, gated silence) and hands it to
 * the blob renderer that shows that buffer, if one is attached. clear() returns the blob to silence.
 */
package app.garravan.reverb

import garravan.ui.components.blob.AudioReactiveBlobView

class AudioBlobController {
    var view: AudioReactiveBlobView? = null
    var latestFrame = ReverbService.VisualizationFrame(FloatArray(0), 0f, false)
        private set

    /** Shows the service's frame of this activity: its spectrum and whether the gate drops the sound. */
    fun updateActivity(activity: Float) {
        latestFrame = ReverbService.latestVisualizationFrame.takeIf { it.activity == activity }
            ?: ReverbService.VisualizationFrame(FloatArray(0), activity, false)
        view?.present(latestFrame)
    }

    fun clear() {
        latestFrame = ReverbService.VisualizationFrame(FloatArray(0), 0f, false)
        view?.present(latestFrame)
    }
}
