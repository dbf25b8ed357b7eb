/*
 * Single query telling callers whether a view currently accepts native input.
 */
package garravan.ui.components

interface NativeInputGate {
    val acceptsNativeInput: Boolean
}
