/*
 * Applies a sample format pick through editResolvedAudio, but only when the owner accepts the
 * recording section's activation.
 */
package app.garravan.reverb

class PcmFormatChanged(
    private val sections: NativeSettingsSections,
    private val state: NativeSettingsSections.Recording,
) : (PcmSampleFormat) -> Unit {
    override fun invoke(format: PcmSampleFormat) {
        val owner = sections.owner
        if (owner.acceptsInput(state.activation)) {
            owner.editResolvedAudio(owner.snapshot.copy(sampleFormat = format))
        }
    }
}
