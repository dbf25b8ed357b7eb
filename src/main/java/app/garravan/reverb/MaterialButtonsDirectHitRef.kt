/*
 * A bound function reference that passes a view, an optional effect list, an optional callback and
 * a Boolean callback to directHit on a NativeMainScreenView. It returns the nullable Effect from
 * that call.
 */
package app.garravan.reverb

import android.view.View

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

class `NativeMainScreenView$materialButtons$4`(
  arity: Int,
  receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function4<View, List<Effect>?, Function0<Unit>?, Function1<Boolean, Unit>, Effect?> {
  override fun invoke(
    p1: View,
    p2: List<Effect>?,
    p3: Function0<Unit>?,
    p4: Function1<Boolean, Unit>,
  ): Effect? {
    // The cast throws ClassCastException if the reference is bound to another receiver type.
    return (this.receiver as NativeMainScreenView).run {
      directHit(
        p1,
        p2,
        p3,
        p4,
      )
    }
  }
}
