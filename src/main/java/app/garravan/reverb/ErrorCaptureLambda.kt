package app.garravan.reverb

import kotlin.jvm.internal.Ref

/**
 * Stores the received error into [ref].
 */
internal class ErrorCaptureLambda(private val ref: Ref.ObjectRef<Throwable?>) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    // Keeps only the last error received; earlier ones are overwritten.
    ref.element = error
  }
}
