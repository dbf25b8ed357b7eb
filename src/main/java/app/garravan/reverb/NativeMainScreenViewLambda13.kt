/*
 * Copies the flag into incidentMotionVisible and requests a render, even when the value is
 * unchanged.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda13(private val screen: NativeMainScreenView) : Function1<Boolean, Unit> {

    override fun invoke(booleanValue: Boolean): Unit {
        screen.navigation.incidentMotionVisible = booleanValue
        screen.requestRender()
    }
}
