/*
 * Passes an integer seconds count to the wheel's view as a double duration.
 */
package app.garravan.reverb.nativeui

internal class DurationSecondsSetter(private val wheel: NativeNotificationDurationWheel) : (Int) -> Unit {
	override fun invoke(seconds: Int) {
		wheel.view.setDurationSeconds(seconds.toDouble())
	}
}
