/*
 * Reloads the library for a NativeMainScreenView in two stages. The cached listing is shown first,
 * then the full refresh replaces it, and each stage requests a render. A generation counter drops
 * results from any launch that a newer call has superseded.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException


import kotlinx.coroutines.launch

class `NativeMainScreenView$libraryInput$4`(
  arity: Int,
  private val receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
) : Function0<Unit> {
  override fun invoke() {
    (this.receiver as NativeMainScreenView).run {
      // Each call claims a new generation. If one call sets the counter to 3 and a later call sets
      // it to 4, the first coroutine sees 3 != 4 and discards its results.
      val generation = ++libraryRefreshGeneration
      scope.launch {
        try {
          val known =
            RecordingRepository.listKnown(context.applicationContext)
          if (generation != libraryRefreshGeneration) {
            return@launch
          }
          librarySnapshot = known
          requestRender()
        } catch (e: CancellationException) {
          // Cancellation is rethrown so the coroutine stops instead of falling through to the
          // refresh stage.
          throw e
        } catch (e: Exception) {
          // A failed cached listing still falls through to a full refresh.
        }
        try {
          val systemRecordings =
            RecordingRepository.refresh(context.applicationContext)
          if (generation != libraryRefreshGeneration) {
            return@launch
          }
          librarySnapshot = systemRecordings
          requestRender()
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          // A failed refresh keeps the current snapshot.
        }
      }
    }
  }
}
