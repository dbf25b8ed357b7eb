/*
 * Holds one quick-save tile slot observation; construction throws unless both the revision and the
 * lifetime id match the shared id pattern.
 */
package app.garravan.reverb

internal data class QuickSaveTileAddedObservation(
    val revision: String,
    val lifetimeId: String,
    val state: QuickSaveTileAddedState,
) {
    init {
        require(quickSaveTileObservationIdPattern.matches(revision))
        require(quickSaveTileObservationIdPattern.matches(lifetimeId))
    }
}
