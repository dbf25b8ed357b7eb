/*
 * Operation 0 records a localized rejection error, clears isRenaming and schedules delivery; any
 * other value returns whether the owner is active and resumed, skipping the closed and
 * acceptsInput checks.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle

internal class RenameOwnerCallback(
    private val owner: NativeRecordingRenameOwner,
    private val operation: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (operation) {
        0 -> {
            owner.state = owner.state.copy(
                error = owner.resources.getString(R.string.rename_recording_rejected),
                isRenaming = false,
            )
            owner.changed()
        }
        else -> owner.active && owner.lifecycleOwner.lifecycle.currentState >= Lifecycle.State.RESUMED
    }
}
