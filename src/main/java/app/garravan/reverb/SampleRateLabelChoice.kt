/*
 * Wraps RecorderPreferences.sampleRateLabel as an (Int) -> String function object.
 */
package app.garravan.reverb

private object SampleRateLabelChoice : (Int) -> String {
  override fun invoke(sampleRate: Int): String = RecorderPreferences.sampleRateLabel(sampleRate)
}
