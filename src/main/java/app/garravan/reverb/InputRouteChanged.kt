/*
 * Applies an input route pick to the owner's snapshot through editResolvedAudio, but only when the
 * owner accepts the recording section's activation.
 */
package app.garravan.reverb

class InputRouteChanged(
    private val sections: NativeSettingsSections,
    private val state: NativeSettingsSections.Recording,
) : (InputRouteMode) -> Unit {
    override fun invoke(route: InputRouteMode) {
        val owner = sections.owner
        if (owner.acceptsInput(state.activation)) {
            owner.editResolvedAudio(owner.snapshot.copy(route = route))
        }
    }
}
