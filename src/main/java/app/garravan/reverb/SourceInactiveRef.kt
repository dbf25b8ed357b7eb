/*
 * Calls inactiveSurface on the view inside a run block on the NativeMainScreenView receiver and
 * returns its nullable result.
 */
package app.garravan.reverb

import android.view.View

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class `NativeMainScreenView$source$3`(
  arity: Int,
  receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<View, NativeTextSemanticsInactive?> {
  override fun invoke(p1: View): NativeTextSemanticsInactive? {
    // The cast throws ClassCastException if the reference is bound to any other receiver type.
    return (this.receiver as NativeMainScreenView).run {
      p1.inactiveSurface()
    }
  }
}
