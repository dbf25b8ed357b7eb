/*
 * Hides settings and resets settingsBufferTargetCode before requesting a render, but does nothing
 * once the screen is closed.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda26(private val screen: NativeMainScreenView) : Function0<Unit> {

    override fun invoke(): Unit {
        if (screen.closed) {
            return
        }
        screen.navigation.showSettings = false
        screen.navigation.settingsBufferTargetCode = -1
        screen.requestRender()
    }
}
