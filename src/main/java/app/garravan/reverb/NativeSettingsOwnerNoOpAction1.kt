/*
 * A second empty action that does nothing when it is called.
 */
package app.garravan.reverb

private class NativeSettingsOwnerNoOpAction1 : () -> Unit {
    override fun invoke() {
    }
}
