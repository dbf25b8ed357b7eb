/*
 * Checks that encodeSilenceGate and decodeSilenceGate round-trip a SilenceGateConfig, that
 * threshold interpolates between curve points, and how decoding treats first-version, null and
 * malformed text.
 */
package app.garravan.reverb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The silence gate's curve is stored as text and read back, and its threshold follows the curve. */
class SilenceGateTest {
    @Test
    fun storedCurveReadsBackAndInterpolatesInLogFrequency() {
        val config = SilenceGateConfig(
            enabled = true,
            points = listOf(SilencePoint(20, -50), SilencePoint(200, -50), SilencePoint(2_000, -30), SilencePoint(20_000, -30)),
            clearanceDb = 3f,
        )
        val stored = decodeSilenceGate(encodeSilenceGate(config))
        assertEquals(config, stored)
        // sqrt(200 × 2,000) ≈ 632.5 Hz lies midway between 200 and 2,000 in log frequency, so the
        // threshold is midway between -50 and -30, which is -40.
        assertEquals(-40.0, stored.threshold(Math.sqrt(200.0 * 2_000.0)), 1e-9)
    }

    @Test
    fun firstVersionTextGetsTheDefaultClearanceAndBadTextIsRefused() {
        assertEquals(6f, decodeSilenceGate("1;0;20:-50,20000:-40").clearanceDb)
        assertEquals(SilenceGateConfig(), decodeSilenceGate(null))
        // Version-2 text without the clearance field is refused.
        assertThrows(IllegalArgumentException::class.java) { decodeSilenceGate("2;1;20:-50,20000:-40") }
        // With a clearance present, a curve ending at 2,000 instead of 20,000 is still refused.
        assertThrows(IllegalArgumentException::class.java) { decodeSilenceGate("2;1;20:-50,2000:-40;6.0") }
    }
}
