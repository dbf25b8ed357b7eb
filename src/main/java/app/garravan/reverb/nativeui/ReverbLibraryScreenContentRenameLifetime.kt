/*
 * Pairs a recording id with the rename sheet opened for it; the sheet may be null.
 */
package app.garravan.reverb.nativeui

class ReverbLibraryScreenContentRenameLifetime(
    val recordingId: String,
    val sheet: NativeRecordingRenameSheet?,
)
