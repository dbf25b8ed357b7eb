/*
 * Binds a session to the stored observation of its slot, taking that observation's lifetimeId only
 * while the session's generation is still current.
 */
package app.garravan.reverb

import android.content.Context

internal class QuickSaveTileObservationBinder(private val session: QuickSaveTileObservationSession) : (Context) -> Unit {
  override fun invoke(appContext: Context) {
    val addedStates = QuickSaveTileOptions.readHistory(appContext, QuickSaveTileOptions.read(appContext))
    // Throws IllegalStateException on a second bind.
    check(!session.bound)
    session.bound = true
    if (session.generation ==
      QuickSaveTileOptions.observationLifetimes.generations
        .get(session.slot)) {
      session.lifetimeId = addedStates.observations[session.slot]?.lifetimeId
    }
  }
}
