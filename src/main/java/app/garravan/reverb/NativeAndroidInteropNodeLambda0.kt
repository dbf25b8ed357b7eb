/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package app.garravan.reverb

private class NativeAndroidInteropNodeLambda0 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
