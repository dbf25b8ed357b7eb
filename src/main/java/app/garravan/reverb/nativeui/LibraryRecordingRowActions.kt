/*
 * Nullable row callbacks for activation and long presses, each taking a String argument.
 */
package app.garravan.reverb.nativeui

data class LibraryRecordingRowActions(
    val activate: ((String) -> Unit)?,
    val longClick: ((String) -> Unit)?,
    val leadingLongClick: ((String) -> Unit)?,
)
