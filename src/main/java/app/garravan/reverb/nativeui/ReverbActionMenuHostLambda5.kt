/*
 * A private callable holding a byte id; invoking it does nothing.
 */
package app.garravan.reverb.nativeui

private class ReverbActionMenuHostLambda5(private val classId: Byte) : () -> Unit {
	override fun invoke() {
	}

}
