/*
 * Sets librarySelectionActive and requests a render only when the value changes, so repeated equal
 * calls cause no render.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda32(private val screen: NativeMainScreenView) : Function1<Boolean, Unit> {

    override fun invoke(booleanValue: Boolean): Unit {
        if (screen.navigation.librarySelectionActive == booleanValue) {
            return
        }
        screen.navigation.librarySelectionActive = booleanValue
        screen.requestRender()
    }
}
