/*
 * A pointer just outside a node that is smaller than the minimum touch target still hits it, ranked
 * by its squared distance; positions and sizes travel packed as two floats in a long.
 */
package garravan.ui.input.phase

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeMinimumTouchDistanceTest {
    private val size = Size(30f, 60f)
    private val target = Size(48f, 48f)

    @Test
    fun nearMissWithinTheSlopScoresItsSquaredDistance() {
        assertEquals(25f, nativeMinimumTouchDistance(Offset(-5f, 10f), size, target), 0f)
        assertEquals(0f, nativeMinimumTouchDistance(Offset(15f, 30f), size, target), 0f)
    }

    @Test
    fun pointBeyondTheSlopMisses() {
        assertEquals(Float.POSITIVE_INFINITY, nativeMinimumTouchDistance(Offset(-10f, 10f), size, target), 0f)
    }
}
