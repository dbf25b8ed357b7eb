/*
 * Opens settings with settingsBufferTargetCode reset, then requests a render. A closed screen is
 * left untouched.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda31(private val screen: NativeMainScreenView) : Function0<Unit> {

    override fun invoke(): Unit {
        if (screen.closed) {
            return
        }
        screen.navigation.showSettings = true
        screen.navigation.settingsBufferTargetCode = -1
        screen.requestRender()
    }
}
