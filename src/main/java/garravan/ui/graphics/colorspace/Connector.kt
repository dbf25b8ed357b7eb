/*
 * A Connector converts colors from one space to another through linear sRGB; alpha is kept.
 * Connectors caches one connector per (source, destination) pair under connectorKey, a slot
 * that callers fill with compareAndSet so that racing threads end up sharing one connector.
 */
package garravan.ui.graphics.colorspace

import garravan.ui.graphics.Color
import garravan.ui.graphics.Matrix
import java.util.concurrent.atomic.AtomicReferenceArray

class Connector internal constructor(val source: ColorSpace, val destination: ColorSpace) {
    fun transform(r: Float, g: Float, b: Float): FloatArray =
        if (source === destination) floatArrayOf(r, g, b)
        else destination.fromLinearSrgb(source.toLinearSrgb(floatArrayOf(r, g, b)))

    fun transformToColor(color: Color): Color {
        val v = transform(color.red, color.green, color.blue)
        return Color(Matrix.Color(v[0], v[1], v[2], color.alpha, destination))
    }
}

/** Slot index for a connector from the space with id src to the one with id dst. */
fun connectorKey(src: Int, dst: Int): Int = src or (dst shl 6)

fun namedConnector(source: ColorSpace, destination: ColorSpace): Connector = Connector(source, destination)

object Connectors {
    private val slots = AtomicReferenceArray<Connector?>(1 shl 12)

    operator fun get(key: Int): Connector? = slots.get(key)

    fun compareAndSet(key: Int, expect: Connector?, update: Connector?): Boolean = slots.compareAndSet(key, expect, update)
}
