/*
 * Applies a channel mode pick when the owner accepts the recording activation, and recomputes the
 * audio options from the new snapshot and the owner's routes.
 */
package app.garravan.reverb

class ChannelModeChanged(
    private val sections: NativeSettingsSections,
    private val state: NativeSettingsSections.Recording,
) : (ChannelMode) -> Unit {
    override fun invoke(mode: ChannelMode) {
        val owner = sections.owner
        if (owner.acceptsInput(state.activation)) {
            // The copy is built once, so the recomputed options and the edit both use the same
            // snapshot.
            val snapshot = owner.snapshot.copy(channelMode = mode)
            owner.audioOptions = nativeSettingsAudioOptions(snapshot, owner.routes)
            owner.editSnapshot(snapshot)
        }
    }
}
