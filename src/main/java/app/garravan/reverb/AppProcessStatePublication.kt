/*
 * Attempt pairs a nullable prior recovery state with the target state.
 */
package app.garravan.reverb

internal class AppProcessStatePublication {
    data class Attempt(
        val prior: AppProcessRecoveryState?,
        val target: AppProcessRecoveryState
    )
}
