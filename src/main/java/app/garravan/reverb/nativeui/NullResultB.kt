/*
 * A no-argument function object whose every call returns null.
 */
package app.garravan.reverb.nativeui

internal class NullResultB : () -> Any? {
    override fun invoke(): Any? = null
}
