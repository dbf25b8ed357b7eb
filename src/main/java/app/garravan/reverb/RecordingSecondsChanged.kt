/*
 * Writes a new quickSaveSeconds value into the owner's snapshot, but only while the recording
 * section's activation token reports input ready.
 */
package app.garravan.reverb

private class RecordingSecondsChanged(
  private val sections: NativeSettingsSections,
  private val recording: NativeSettingsSections.Recording
) : (Int) -> Unit {
  override fun invoke(seconds: Int) {
    val owner = sections.owner
    if (owner.featureInputReady(recording.activation)) {
      owner.editSnapshot(owner.snapshot.copy(quickSaveSeconds = seconds))
    }
  }
}
