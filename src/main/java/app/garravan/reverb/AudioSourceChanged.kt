/*
 * Applies an audio source pick to the owner's snapshot through editResolvedAudio, but only when
 * the owner accepts the recording section's activation.
 */
package app.garravan.reverb

class AudioSourceChanged(
    private val sections: NativeSettingsSections,
    private val state: NativeSettingsSections.Recording,
) : (AudioSourceMode) -> Unit {
    override fun invoke(source: AudioSourceMode) {
        val owner = sections.owner
        if (owner.acceptsInput(state.activation)) {
            owner.editResolvedAudio(owner.snapshot.copy(source = source))
        }
    }
}
