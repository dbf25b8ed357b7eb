/*
 * An empty action for places that need a callback but should do nothing.
 */
package app.garravan.reverb

private class NativeSettingsOwnerNoOpAction0 : () -> Unit {
    override fun invoke() {
    }
}
