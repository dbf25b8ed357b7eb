/*
 * Snapshot read by ReverbHomeBlobControl: its flags set the renderer look, click enabling and
 * dimming, and its controller is attached to the renderer.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.AudioBlobController

internal data class ReverbHomeBlobState(
    val controller: AudioBlobController,
    val active: Boolean,
    val saving: Boolean,
    val captureEnabled: Boolean,
    val clickableEnabled: Boolean,
    val filled: Boolean,
    val dimmed: Boolean,
    val primaryText: String?,
    val secondaryText: String?,
    val visualizerVisible: Boolean
)
