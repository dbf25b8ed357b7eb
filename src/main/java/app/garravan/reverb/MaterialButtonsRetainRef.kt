/*
 * A bound function reference that hands RecyclerView view holders, an Int and a per-view callback
 * to retainPresentSemanticChildren on a NativeMainAccessibility. Unlike the incidents variant, it
 * returns Unit.
 */
package app.garravan.reverb

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

class `NativeMainScreenView$materialButtons$5`(
  arity: Int,
  receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function3<ArrayList<RecyclerView.ViewHolder>, Int, Function1<View, Unit>, Unit> {
  override fun invoke(
    p1: ArrayList<RecyclerView.ViewHolder>,
    p2: Int,
    p3: Function1<View, Unit>,
  ) {
    (receiver as NativeMainAccessibility).retainPresentSemanticChildren(p1, p2, p3)
  }
}
