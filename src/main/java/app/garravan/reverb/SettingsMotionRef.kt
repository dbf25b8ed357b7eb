/*
 * A zero-argument callback that calls motionChanged on its NativeMainScreenView receiver, as the
 * classId 0 branch of the library motion reference does.
 */
package app.garravan.reverb

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

class `NativeMainScreenView$settingsMotion$1`(
  arity: Int,
  receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {
  override fun invoke() {
    (this.receiver as NativeMainScreenView).run {
      motionChanged()
    }
  }
}
