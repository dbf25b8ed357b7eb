/*
 * The linear-light value of every 8-bit sRGB channel value, by the sRGB transfer function:
 * v / 12.92 up to 0.04045, ((v + 0.055) / 1.055) ^ 2.4 above it, for v = channel / 255.
 */
package garravan.ui.components

import kotlin.math.pow

internal object SrgbChannelTable {
    @JvmField
    val values = channels()

    // Built in a function: the same array built inline in the static initializer fails bytecode
    // verification (a compiler bug, as in CamUtils).
    private fun channels() = DoubleArray(256) { channel ->
        val v = channel / 255.0
        if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }
}
