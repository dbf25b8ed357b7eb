/*
 * Pairs a recording id with the info sheet opened for it; the sheet may be null.
 */
package app.garravan.reverb.nativeui

class ReverbLibraryScreenContentInfoLifetime(
    val recordingId: String,
    val sheet: NativeRecordingInfoSheet?,
)
