/*
 * Immutable snapshot of the rename editor: entered name, optional error, progress flag.
 */
package app.garravan.reverb

data class NativeRecordingRenameState(
    val name: String,
    val error: String?,
    val isRenaming: Boolean,
)
