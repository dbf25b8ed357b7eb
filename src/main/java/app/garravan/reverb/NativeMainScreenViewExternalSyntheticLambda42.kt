/*
 * Rejects every drag pointer change by returning false once the argument is cast.
 */
package app.garravan.reverb

class NativeMainScreenViewExternalSyntheticLambda42 : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        val change = p1 as NativeDragPointerChange
        return false
    }
}
