/*
 * Adapts a numeric flow to the owner so that each emitted value, whatever its number, triggers
 * refreshAudioInput.
 */
package app.garravan.reverb

import kotlinx.coroutines.flow.FlowCollector

private class AudioInputRefreshCollector(
    private val owner: NativeOnboardingScreenOwner,
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        value.toLong()
        owner.refreshAudioInput()
    }
}
