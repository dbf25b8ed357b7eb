/*
 * Accepts any Offset by returning true; an argument of any other type throws ClassCastException.
 */
package app.garravan.reverb

import garravan.ui.geometry.Offset

class NativeMainScreenViewExternalSyntheticLambda44 : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        val offset = p1 as Offset
        return true
    }
}
