/*
 * Hides the screen's incidents view and requests a render, unless the screen is already closed.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda1(private val screen: NativeMainScreenView) : Function0<Unit> {

    override fun invoke(): Unit {
        if (screen.closed) {
            return
        }
        screen.navigation.showIncidents = false
        screen.requestRender()
    }
}
