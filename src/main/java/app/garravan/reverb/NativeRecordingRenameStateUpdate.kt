/*
 * Unless the owner is closed, stores the new name in its state, clears the error and calls
 * changed.
 */
package app.garravan.reverb

internal class NativeRecordingRenameStateUpdate(
    private val owner: NativeRecordingRenameOwner,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (!owner.closed) {
            owner.state = owner.state.copy(name = value, error = null)
            owner.changed()
        }
    }
}
