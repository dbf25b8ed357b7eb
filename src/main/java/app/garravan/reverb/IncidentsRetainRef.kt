/*
 * A bound function reference that passes a view list, an Int and a view mapper to
 * retainPresentSemanticChildren and returns that call's result.
 */
package app.garravan.reverb

import android.view.View

import androidx.recyclerview.widget.RecyclerView


import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

class `NativeMainScreenView$incidents$2`(
  arity: Int,
  receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function3<ArrayList<View>, Int, Function1<View, View?>, Any?> {
  override fun invoke(
    p1: ArrayList<View>,
    p2: Int,
    p3: Function1<View, View?>,
  ): Any? {
    // The receiver must be a NativeMainAccessibility; any other receiver type throws
    // ClassCastException here.
    return (receiver as NativeMainAccessibility).retainPresentSemanticChildren(p1, p2, p3)
  }
}
