/*
 * Maps a boolean toggle to FLAC (true) or WAV (false) and stores it as the snapshot format. It
 * writes the change through draft.edited on the displayed draft state rather than through
 * editSnapshot. The change is dropped unless the recording activation reports input ready.
 */
package app.garravan.reverb

private class RecordingFormatChanged(
  private val sections: NativeSettingsSections,
  private val recording: NativeSettingsSections.Recording
) : (Boolean) -> Unit {
  override fun invoke(flac: Boolean) {
    val owner = sections.owner
    if (owner.featureInputReady(recording.activation)) {
      val snapshot = owner.snapshot.copy(format = if (flac) ExportFormat.FLAC else ExportFormat.WAV)
      val draft = owner.draft
      draft.edited(draft.state.displayed.copy(snapshot = snapshot), true)
    }
  }
}
