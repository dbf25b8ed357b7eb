/*
 * Immutable snapshot of the home blob's render and input state, read by ReverbHomeBlobControl when
 * rendering and binding clicks.
 */
package garravan.ui.reverb.home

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
    val visualizerVisible: Boolean,
    val skipSilenceEnabled: Boolean,
    val captureStateKnown: Boolean,
)
