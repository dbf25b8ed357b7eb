/*
 * Clears the drag target without changing either panel's shown flag, then requests a render.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda3(private val screen: NativeMainScreenView) : Function0<Unit> {

    override fun invoke(): Unit {
        screen.navigation.dragTarget = null
        screen.requestRender()
    }
}
