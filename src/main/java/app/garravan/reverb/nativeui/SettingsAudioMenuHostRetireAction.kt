/*
 * Retires a session through the host only when the session held in the shared ref is still the one
 * registered for the choice. An unassigned ref throws UninitializedPropertyAccessException.
 */
package app.garravan.reverb.nativeui

import kotlin.jvm.internal.Ref

internal class SettingsAudioMenuHostRetireAction(
    private val host: SettingsAudioMenuHost,
    private val choice: SettingsAudioChoice,
    private val ref: Ref.ObjectRef<Any?>,
) : () -> Unit {
    override fun invoke() {
        val state = host.sessions[choice]
        val sessions = ref.element
            ?: throw UninitializedPropertyAccessException("lateinit property session has not been initialized")
        if (state === sessions as SettingsAudioMenuHost.Session) {
            host.retire(choice, sessions)
        }
    }
}
