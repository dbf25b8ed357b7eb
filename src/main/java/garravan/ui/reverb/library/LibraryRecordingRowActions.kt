/*
 * Holds optional row callbacks: three of them take a String, and pointerLongClick takes the
 * initial x and y positions.
 */
package garravan.ui.reverb.library

data class LibraryRecordingRowActions(
    val activate: ((String) -> Unit)?,
    val longClick: ((String) -> Unit)?,
    val leadingLongClick: ((String) -> Unit)?,
    val pointerLongClick: ((initialX: Float, initialY: Float) -> Unit)?,
)
