/*
 * Exposes a painted text surface as a long value.
 */
package garravan.ui.components

interface NativeModalPaintedSurface {
    val paintedTextSurface: Long
}
