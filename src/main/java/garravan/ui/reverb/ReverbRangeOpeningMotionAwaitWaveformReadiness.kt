/*
 * Reports readiness only when the requested minimum is at least 0.96.
 */
package garravan.ui.reverb

internal class ReverbRangeOpeningMotionAwaitWaveformReadiness {
    suspend operator fun invoke(minimumReadiness: Float): Boolean {
        return minimumReadiness >= 0.96f
    }
}
