/*
 * Rereads stored tile options and, if the request is still current, persists an ADDED observation
 * with history built from those options.
 */
package app.garravan.reverb

import android.content.Context

/**
 * Marks the requested slot as added while the request still matches the stored option.
 */
internal class ObservationAddLambda(private val request: QuickSaveTileAddRequest) : (Context) -> Unit {
  override fun invoke(appContext: Context) {
    val options = QuickSaveTileOptions.read(appContext)
    // A newer slot generation or a changed stored option leaves the request stale, so nothing is
    // written.
    if (
      request.observationGeneration ==
        QuickSaveTileOptions.observationLifetimes.observationGenerations
          .get(request.option.slot) &&
        options.firstOrNull { it.slot == request.option.slot } == request.option
    ) {
      QuickSaveTileOptions.persistObservation(
          appContext,
          request.option,
          QuickSaveTileOptions.readHistory(appContext, options),
          QuickSaveTileAddedState.ADDED,
      )
    }
  }
}
