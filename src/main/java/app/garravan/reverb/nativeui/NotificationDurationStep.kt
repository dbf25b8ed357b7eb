/*
 * Moves a duration one second forward or back, keeping the result between 1 and the capped
 * maximum.
 */
package app.garravan.reverb.nativeui

internal object NotificationDurationStep : (Int, Int, Boolean) -> Int {
	override fun invoke(seconds: Int, maximumSeconds: Int, forward: Boolean): Int {
		val maximum =
			maximumSeconds.coerceIn(1, 86400)
		// For example, seconds 0 moving forward with maximum 60 is raised to 1, then plus one
		// gives 2.
		return (
			seconds.coerceIn(
				1,
				86400,
			) + if (forward) 1 else -1
		).coerceIn(1, maximum)
	}
}
