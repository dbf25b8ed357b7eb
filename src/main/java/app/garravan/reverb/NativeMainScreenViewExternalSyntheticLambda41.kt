/*
 * Accepts only a NativeLibraryPresentation, throwing ClassCastException for anything else, and
 * returns Unit.
 */
package app.garravan.reverb

class NativeMainScreenViewExternalSyntheticLambda41 : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        val presentation = p1 as NativeLibraryPresentation
        return kotlin.Unit
    }
}
