/*
 * Returns false for every drag pointer change, whatever it holds.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda28 : Function1<NativeDragPointerChange, Boolean> {

    override fun invoke(change: NativeDragPointerChange): Boolean = false
}
