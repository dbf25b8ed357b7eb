/*
 * Passes a seconds value from an integer callback straight through to the owner's
 * notificationSecondsChanged handler.
 */
package app.garravan.reverb

private class RecordingNotificationSeconds(private val receiver: NativeSettingsOwner) : (Int) -> Unit {
  override fun invoke(seconds: Int) { receiver.notificationSecondsChanged(seconds) }
}
