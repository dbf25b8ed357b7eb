/*
 * The Library's open rename header: the recording it renames and the presentation that shows the
 * inline rename editor above that recording's row.
 */
package app.garravan.reverb.nativeui

internal class LibraryRenameHeader(
    val recordingId: String,
    val presentation: NativeLibraryRenamePresentation,
)
