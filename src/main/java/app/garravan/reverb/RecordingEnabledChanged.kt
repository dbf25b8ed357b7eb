/*
 * Turns the quick-save toggle into a snapshot edit that sets quickSaveEnabled. The edit is applied
 * only while the owner reports input ready for the recording section's activation token; otherwise
 * it is ignored.
 */
package app.garravan.reverb

private class RecordingEnabledChanged(
  private val sections: NativeSettingsSections,
  private val recording: NativeSettingsSections.Recording
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    val owner = sections.owner
    if (owner.featureInputReady(recording.activation)) {
      owner.editSnapshot(owner.snapshot.copy(quickSaveEnabled = enabled))
    }
  }
}
